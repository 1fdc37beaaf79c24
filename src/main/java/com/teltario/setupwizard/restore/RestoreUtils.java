/*
 * Holds the shared names used across the restore classes: the preference file, the keys for state,
 * token and set names in preferences, intent extras and bundles, and the state values that
 * RestoreService broadcasts and RestoreActivity stores.
 */
package com.teltario.setupwizard.restore;

public class RestoreUtils {
    public static final String RESTORE_PREFERENCE = "restore_preference";
    public static final String RESTORE_STATE = "restore_state";
    public static final String RESTORE_TOKEN = "restore_token";
    public static final String RESTORE_NAME = "restore_name";
    public static final String RESTORE_SELECT_UI = "restore_select";
    public static final String RESTORE_PROCESS_UI = "restore_process";
    public static final String RESTORE_DATA = "data";
    public static final String RESTORE_VALUE_FINISH = "finish";
    public static final String RESTORE_VALUE_FAIL = "failed";
    public static final String RESTORE_VALUE_PREPARED = "prepared";
    public static final int REQUEST_CODE = 1002;
    public static final String RESTORE_ACCOUNT = "restore_account";
}
