/*
 * Lets the user choose which modes of one input method are enabled, by talking to a remote
 * mode-selection service. onAttach binds the service, and when the connection arrives,
 * populatePreferences builds one checkbox row per eligible mode in the footer category and puts
 * the checked labels into the adapter. A count in the action bar's custom view opens a popup of
 * those labels, where a tap unchecks a mode. Checkbox clicks keep selectedCount, the count view,
 * the adapter and the service's mode visibility in step, between one and maxSubtypes checked.
 * onResume rereads the checked set from the service, and onDestroy unbinds it.
 */
package com.teltario.setupwizard;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemProperties;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.a.inputmode.SelectInputMode;
import com.teltario.setupwizard.preferences.CategoryPreference;
import com.teltario.setupwizard.settings.SettingsBaseFragment;
import com.teltario.setupwizard.util.SetupConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NewInputMethodFragment extends SettingsBaseFragment {
    private static final boolean DEBUG = SetupConstants.DEBUG;
    /**
     * Read once from a system property, defaulting to 8 when the property is unset. It caps how
     * many modes may be checked at the same time.
     */
    private final static int maxSubtypes = SystemProperties.getInt("ro.config.xt9ime.max_subtype", 8);
    private float textSize;
    private String title;
    private Activity activity;
    private int paddingTop;
    private int paddingBottom;
    private int paddingStart;	
	
    /**
     * Category that holds the mode rows. onCreate creates it, populatePreferences refills it, and
     * onDestroy empties it and sets it to null.
     */
    CategoryPreference footerPreference;
    /**
     * Labels the service reports as available. onResume rebuilds this set and uses it to set the
     * rows' checkboxes.
     */
    private HashSet<String> selectedTitles;
    /**
     * Holds the checked labels in the order they were added. The popup shows them, and
     * ItemClickListener reads its count.
     */
    ArrayAdapter adapter;
    private ListPopupWindow popupWindow;
    private InputMethodManager mImm;
    private Context context;
    private boolean hardwareKeyboard;
    private String mInputMethodId;
    /**
     * Set and cleared only by InputMethodServiceConnection and onDestroy. It is null until the
     * service connects, so each call on it is wrapped in try/catch.
     */
    SelectInputMode inputMethodService;
    private List inputMethods;
    /**
     * Holds at most one entry: the rows built for mInputMethodId by the latest
     * populatePreferences. findPreference and onResume read it.
     */
    private final HashMap<String, List<Preference>> preferencesByMethod = new HashMap<>();    
    /**
     * Number of checked modes, shown in countView. Each change to it is paired with adding or
     * removing a label in the adapter.
     */
    private int selectedCount = 0;
    private ActionBar mActionBar = null;
    private String actionBarTitle = null;
    private TextView countView = null;
    private View headerView = null;
    /**
     * serviceConnected is true only between the connect and disconnect callbacks. serviceBound
     * keeps the result of bindService, so onDestroy unbinds only when the bind succeeded.
     */
    boolean serviceConnected = false;
    private boolean serviceBound = false;
    private ServiceConnection serviceConnection = new InputMethodServiceConnection(this);
    
    /**
     * Pixel sizes read in onAttach and handed to each mode row in populatePreferences.
     */
    int minHeight;
    int leftMargin;

    private void addCheckedPreference(CheckBoxPreference preference) {
        String title = preference.getTitle().toString();
        addTitle(title);
    }

    /**
     * Clicking the row through the screen toggles its checkbox and runs this fragment's
     * onPreferenceTreeClick, so the same limits apply as for a tap on the row.
     */
    void clickPreference(Preference preference) {
        preference.performClick(getPreferenceScreen());
    }

    void populatePreferences(CategoryPreference category) {
        int defaultMode = -1;
        int modeIndex = -1;
        int numModes = 0;

        try {
            // If these calls fail, defaultMode and modeIndex stay -1, and the loop below filters
            // with those values.
            inputMethodService.getCurrentMode();
            defaultMode = inputMethodService.getDefaultMode();
            modeIndex = inputMethodService.getModeIndex();
            inputMethodService.isModeSwitchEnabled();
            // SetupConstants.sAllowCancel is a shared static flag. Clearing it here means the
            // switch-and-advance step runs again only after something sets the flag once more.
            if (SetupConstants.sAllowCancel) {
                inputMethodService.setSwitchVisible(true);
                inputMethodService.nextMode();
                SetupConstants.sAllowCancel = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A null method list counts as zero entries, so no rows are built.
        int N = inputMethods == null ? 0 : inputMethods.size();
        for (int i = 0; i < N; ++i) {
        	InputMethodInfo imi = (InputMethodInfo) inputMethods.get(i);
            String imiId = imi.getId();
            // Only the entry whose id equals mInputMethodId is handled, and the break after it
            // ends the scan.
            if (mInputMethodId.equals(imiId)) {                                     
            	ArrayList<Preference> subtypePreferences = new ArrayList<Preference>();
            	HashSet<String> localSelectedTitles = new HashSet<>();
                try {
                	// Taken as the number of mode positions. A failure counts as zero, which
                	// leaves the category, the adapter and the count unchanged.
                	numModes = inputMethodService.getInputState();
                } catch (Exception e) {
                	e.printStackTrace();
                	numModes = 0;
                }
                if (numModes > 0) {
                	// A new connection counts and lists the chosen modes afresh.
                	selectedCount = 0;
                	clearAdapter();
                	for (int j=0; j < numModes; j++) {
                		// A position becomes a row only if its type equals defaultMode and it is
                		// not modeIndex. For example, with 4 positions of types 0,1,0,0,
                		// defaultMode 0 and modeIndex 2, rows are built for positions 0 and 3.
                		if (getItemViewType(j) == defaultMode && j != modeIndex) {
                			try {
                				int keyboardId = inputMethodService.getModeId(j);
                				String label = inputMethodService.getModeLabel(keyboardId);
                				boolean checked = inputMethodService.isModeAvailable(keyboardId);
                				inputMethodService.isModeSwitchEnabled();
                				
                				InputMethodPreference subtypePreference = new InputMethodPreference(NewInputMethodFragment.this, getActivity(), "", "");
                				// The key is the position as a decimal string.
                				// onPreferenceTreeClick parses it back with Integer.valueOf to
                				// pass to setModeVisible.
                				subtypePreference.setKey(Integer.toString(j));
                				subtypePreference.setTitle(label);
                				subtypePreference.setTextSize(textSize);
                				subtypePreference.setWidgetLayoutResource(R.layout.list_divider_checkbox);
								subtypePreference.setPersistent(false);
												
                                subtypePreference.setFontFamily("sans-serif");
								subtypePreference.setLeftMargin(leftMargin);
								subtypePreference.setMinHeight(minHeight);
                				// A mode the service reports as available counts as checked. It
                				// raises selectedCount, updates the count view and puts its label
                				// into the adapter and into the local set that drives the
                				// checkboxes below.
                				if (checked) {                          
                        			selectedCount = selectedCount + 1;
                        			updateCountView(selectedCount);
                        			addTitle(label);
                        			notifyAdapterChanged();                                 
                        			localSelectedTitles.add(label);
                				}
                				subtypePreferences.add(subtypePreference);
                			} catch (Exception e) {
                				Log.e("NewInputMethodFragment", String.valueOf(e.getMessage()));
                			}	                			
                		}                		
                	}
                	// The category is emptied before rows are added, so a repeated connection does
                	// not duplicate rows.
                	category.removeAll();
                	for (Preference preference : subtypePreferences) {
                	    // Every row built above is an InputMethodPreference, which is a
                	    // CheckBoxPreference, so each one is checked against the label set and
                	    // added.
                	    if (preference instanceof CheckBoxPreference) {
                	        String title = preference.getTitle().toString();
                	        boolean checked = isChecked(title, localSelectedTitles);
                	        ((CheckBoxPreference) preference).setChecked(checked);
                	        category.addPreference(preference);
                	    }
                	}
                	// Clearing before the put keeps only this method's rows, which findPreference
                	// and onResume look up by mInputMethodId.
                	preferencesByMethod.clear();
                	preferencesByMethod.put(imiId, subtypePreferences);
                }
                break;
            }
        }
    }

    private boolean isOwnInputMethod(InputMethodInfo imi) {
    	// Both the package name and the full id must match, so another method that shares the
    	// package does not count.
    	return imi.getPackageName().equals("com.teltario.ime") && mInputMethodId.equals(imi.getId());
    }

    private boolean isChecked(String imsTitle, HashSet localSelectedTitles) {
        return localSelectedTitles.contains(imsTitle);
    }

    /**
     * Uses the same position filter as populatePreferences but only reads the service: it returns
     * the labels of available modes and builds no rows. It returns an empty set when the service
     * reports no modes or fails, and equal labels collapse into one entry.
     */
    private HashSet<String> getCheckedTitles() {	
        HashSet<String> localSelectedTitles = new HashSet<>();
        int numModes;
        
        int defaultMode = -1;
        int modeIndex = -1;
        try {
        	inputMethodService.getCurrentMode();
        	defaultMode = inputMethodService.getDefaultMode();
        	modeIndex = inputMethodService.getModeIndex();
        } catch (Exception e) {
        	e.printStackTrace();
        }			    	    	   	
    	
		try {
			numModes = inputMethodService.getInputState();
		} catch (Exception e) {
			e.printStackTrace();
			numModes = 0;
		}
		
    	if(numModes > 0 ){
    		for (int j=0; j < numModes; j++) {
    			if (getItemViewType(j) == defaultMode && j != modeIndex) {
    				try {
    					int keyboardId = inputMethodService.getModeId(j);
    					String label = inputMethodService.getModeLabel(keyboardId);
    					boolean checked = inputMethodService.isModeAvailable(keyboardId);
    					inputMethodService.isModeSwitchEnabled();
    					if (checked) {
        					localSelectedTitles.add(label);
        				}
    				} catch (Exception e) {
    					Log.e("NewInputMethodFragment", String.valueOf(e.getMessage()));
    				}	                			
    			}                		
    		}
    	}       		
    	return localSelectedTitles;
    }

    private void loadInputMethodList() {
        // The full list of installed input methods, which the loops search for mInputMethodId.
        inputMethods = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).getInputMethodList();
    }

    /**
     * The category is appended after the preferences loaded from XML, so the mode rows sit below
     * them. It starts empty until populatePreferences runs.
     */
    private PreferenceScreen addHeaderPreference() {
        PreferenceScreen root = getPreferenceScreen();
        footerPreference = new CategoryPreference(getActivity());
        footerPreference.setTitle(R.string.supported_ims);
        footerPreference.setLayoutResource(R.layout.preferences_category);
        footerPreference.setPadding(paddingStart, paddingTop, 0, paddingBottom);
        root.addPreference(footerPreference);
        return root;        
    }

    private void createAdapter() {
        adapter = new SelectedItemAdapter(this, getActivity(), R.layout.list_item_text);
    }

    private void createPopupWindow() {
        // Anchored to countView, which onCreateView sets before onActivityCreated calls this
        // method. The popup is modal and lists the adapter's labels.
        popupWindow = new ListPopupWindow(getActivity(), null);
        popupWindow.setWidth(getPopupWidth());
        popupWindow.setHeight(getPopupHeight());
        popupWindow.setModal(true);
        popupWindow.setAnchorView(countView);
        popupWindow.setAdapter(adapter);
        popupWindow.setOnItemClickListener(new ItemClickListener(this));
    }	

    private int getPopupWidth() {
        return getActivity().getResources().getDimensionPixelSize(R.dimen.action_bar_popup_width);
    }

    private int getPopupHeight() {
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    private void clearAdapter() {
        adapter.clear();
    }

    /**
     * The adapter's add, remove and clear do not notify the list themselves, so each change is
     * followed by this call.
     */
    final void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    final void showPopup() {
        popupWindow.show();
    }

    private void setupListDivider() {
        ListView list = getListView();
        list.setDivider(getActivity().getResources().getDrawable(R.drawable.list_divider_holo_light));
        list.setDividerHeight(getActivity().getResources().getDimensionPixelSize(R.dimen.list_divider_height));    
    }

    private void removeCheckedPreference(CheckBoxPreference preference) {
        String title = preference.getTitle().toString();
        removeTitle(title);
    }

    private void addTitle(String title) {
        adapter.add(title);
    }    

    final void removeTitle(String title) {
        adapter.remove(title);
    }

    final Preference findPreference(String title) {
        // A linear search by title over the stored rows. When no title matches, a new plain
        // Preference is returned; it is not a checkbox, so the checkbox branch of
        // onPreferenceTreeClick does not run for it.
        List<Preference> preferences = preferencesByMethod.get(mInputMethodId);
        for (Preference p : preferences) {
            String otherTitle = p.getTitle().toString();
            if (title.equals(otherTitle)) {
                return p;
            }
        }
        return new Preference(getActivity());
    }

    private void updateCountView(int n) {
        // countView is null until onCreateView runs, and the count is not shown before then.
        if (countView != null) {
            countView.setText(Integer.toString(n));
        }
    }
	
    /**
     * True when one item or fewer is left. Callers treat true as the case where a removal must be
     * refused, because it would leave no mode checked. For example, size 1 gives true and the
     * removal is refused.
     */
    final boolean canRemove(int size) {
        return size <= 1;
    }
	
	public int getItemViewType(int position) {
		try {
			// Returns the service's type for the position, or -1 when the service is not connected
			// or the call fails.
			if (serviceConnected) return inputMethodService.getItemViewType(position);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return -1;
	}    
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title comes from onCreate, from the intent extra or from the arguments.
        if (!TextUtils.isEmpty(title)) getActivity().setTitle(title);
        
        if (mActionBar != null) {
            mActionBar.setDisplayOptions(
                    ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
            // headerView, inflated in onCreateView, becomes the action bar's custom view at the
            // end, centred vertically.
            mActionBar.setCustomView(headerView,
                    new ActionBar.LayoutParams(
                    		ActionBar.LayoutParams.WRAP_CONTENT,
                    		ActionBar.LayoutParams.WRAP_CONTENT,
                    		Gravity.END | Gravity.CENTER_VERTICAL));
        }
        
        // The popup takes the adapter, so the adapter must be created first.
        createAdapter();
        createPopupWindow();
        setupListDivider();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.context = activity;
        Intent intent = new Intent("com.teltario.ime.api.ISelectInputMode");
        intent.setPackage("com.teltario.ime");
        // Binding is asynchronous. The rows are filled later in InputMethodServiceConnection, and
        // a false result leaves serviceBound false so that onDestroy skips unbinding.
        serviceBound = activity.bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        mActionBar = activity.getActionBar();
        actionBarTitle = activity.getResources().getString(R.string.choose_input_methods_title);
        
        Resources resource = activity.getResources();
        // Read in pixels. textSize goes to each row's setTextSize, and the paddings go to the
        // footer category.
        textSize = resource.getDimensionPixelSize(R.dimen.preference_title_text_size);
        paddingStart = resource.getDimensionPixelSize(R.dimen.preference_category_padding_start);
        paddingTop = resource.getDimensionPixelSize(R.dimen.preference_category_padding_top);
        paddingBottom = resource.getDimensionPixelSize(R.dimen.preference_category_padding_bottom);
        
        minHeight = getResources().getDimensionPixelSize(R.dimen.check_box_min_height);
        leftMargin = getResources().getDimensionPixelSize(R.dimen.preference_category_padding_start);               
    }
    @Override
    public void onCreate(Bundle icicle) {
    	
        super.onCreate(icicle);
        mImm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        final Resources res = getResources();
        // True when the device configuration reports a QWERTY hardware keyboard.
        hardwareKeyboard = res.getConfiguration().keyboard == Configuration.KEYBOARD_QWERTY;

        Bundle args = getArguments();
        mInputMethodId = "com.teltario.ime/.IME";
        if (mInputMethodId == null && args != null) {
            String inputMethodId = args.getString("input_method_id");
            if (inputMethodId != null) {
                mInputMethodId = inputMethodId;
            }
        }

        Intent intent = getActivity().getIntent(); 
        // The intent's EXTRA_TITLE takes precedence, and the arguments are used only when the
        // intent has none.
        title = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (title == null && args != null) {
            String fragmentTitle = args.getString(Intent.EXTRA_TITLE);
            if (fragmentTitle != null) {
                title = fragmentTitle;
            }
        }

        // The method list is loaded before any rows can be built. The footer is added after the
        // XML preferences, so it comes last on the screen.
        loadInputMethodList();
        addPreferencesFromResource(R.xml.local_input_method_settings);
        addHeaderPreference();
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {   			
		if (DEBUG) Log.i("NewInputMethodFragment", "display InputMethodFragment");
		// Uses the activity stored in onAttach and removes the background of its widgetFrame.
		LinearLayout frame = activity.findViewById(R.id.widgetFrame);
		frame.setBackground(null);
		
		// Inflated without a parent, because onActivityCreated later gives it to the action bar as
		// the custom view.
		headerView = inflater.inflate(R.layout.action_bar_title, null);
		countView = headerView.findViewById(R.id.countView);		
		countView.setOnClickListener(new PopupClickListener(this));		
		// End margin taken from the framework's preference side padding
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams)countView.getLayoutParams();
		// The end margin is looked up by name among the framework's dimension resources at run
		// time.
		int padding = getResources().getDimensionPixelSize(
				getResources().getIdentifier("preference_fragment_padding_side", "dimen", "android"));
		marginLayoutParams.setMarginsRelative(0, 0, padding, 0);
		// Setting layout parameters
		countView.setLayoutParams(marginLayoutParams);
		
		return super.onCreateView(inflater, container, savedInstanceState);
	}    
	
    @Override
    public void onDestroy() {    	
    	super.onDestroy();    	
    	if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    	if (selectedTitles != null) {
    		selectedTitles.clear();
    	}
        if (preferencesByMethod != null) {
        	List<Preference> preferences = preferencesByMethod.get(mInputMethodId);
        	if (preferences != null) {
        		preferences.clear();
        	}
        	preferencesByMethod.clear();        
        }
        if (adapter != null) {
        	adapter.clear();
        }
        if (popupWindow != null) {
        	popupWindow.clearListSelection();
        }
        mImm = null;
        // When the bind succeeded but no binder has arrived yet, the calling thread waits 500 ms
        // before unbinding. Afterwards all three service fields are reset.
        if (serviceBound) {        	
        	if (inputMethodService == null) {
        		try {
        			Log.d("NewInputMethodFragment", "onDestroy, start sleep.");
            		Thread.sleep(500L);
            	} catch (Exception e) {
            		e.printStackTrace();
        		}	
        	}
        	context.unbindService(this.serviceConnection );
    		inputMethodService = null;
    		serviceConnected = false;
    		serviceBound = false;
        }
        // The category is emptied and dropped last, after the stored row lists are cleared.
        if (footerPreference != null) {
			footerPreference.removeAll();
			footerPreference = null;
		}
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // The selector is hidden while the fragment is paused and shown again in onResume.
        if (serviceConnected) {
        	try {
    			inputMethodService.hideSelector();
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }	       
    }   

    @Override
    public boolean onPreferenceTreeClick(
            PreferenceScreen preferenceScreen, Preference preference) {
        if (preference instanceof CheckBoxPreference) {
            CheckBoxPreference checkPreference = (CheckBoxPreference) preference;
            String key = checkPreference.getKey();
            try {
            	// When mode switching is enabled, the switch is hidden and the service advances a
            	// mode before the checkbox change is handled.
            	if (inputMethodService.isModeSwitchEnabled()) {
            		inputMethodService.setSwitchVisible(false);
            		inputMethodService.nextMode();
            	}	
            } catch (Exception e) {
            	Log.e("NewInputMethodFragment", String.valueOf(e.getMessage()));
            }        	 
            // The click has already toggled the checkbox, so isChecked gives the state the user
            // chose.
            if (checkPreference.isChecked()) {
                final int N = inputMethods.size();
                for (int j=0; j < N; j++) {                            	
                    InputMethodInfo imi = (InputMethodInfo)inputMethods.get(j);
                    if (isOwnInputMethod(imi)) {
                        // At the cap the check is undone. For example, with maxSubtypes 8 and 8
                        // modes checked, a ninth check hides that mode again, unchecks the row and
                        // shows the limit toast; returning true ends the handling here.
                        if (selectedCount >= maxSubtypes) {
                        	try {
                				inputMethodService.setModeVisible(Integer.valueOf(key), false);
                			} catch (Exception e) {
                				Log.e("NewInputMethodFragment", e.getStackTrace().toString());
                			}
                            checkPreference.setChecked(false);
                            Toast.makeText(getActivity(), R.string.multiple_language_limit, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        // The new check is accepted: the count, the count view and the adapter
                        // grow, and the service shows the mode.
                        selectedCount = selectedCount + 1;
                        updateCountView(selectedCount);                                 
                        addCheckedPreference(checkPreference);
                        notifyAdapterChanged();
                        try {
            				inputMethodService.setModeVisible(Integer.valueOf(key), true);
            			} catch (Exception e) {
            				Log.e("NewInputMethodFragment", e.getStackTrace().toString());
            			}
                        break;
                    }
                }
            } else {
                final int N = inputMethods.size();
                for (int j=0; j < N; j++) {
                    InputMethodInfo imi = (InputMethodInfo)inputMethods.get(j);
                    if (isOwnInputMethod(imi)) {
                        // With one checked mode left, canRemove(1) is true. The uncheck is undone
                        // by making the mode visible again and re-checking the row, and the method
                        // returns false.
                        if (canRemove(selectedCount)) {
                        	try {
                				inputMethodService.setModeVisible(Integer.valueOf(key), true);
                			} catch (Exception e) {
                				Log.e("NewInputMethodFragment", e.getStackTrace().toString());
                			}
                            checkPreference.setChecked(true);
                            Toast.makeText(getActivity(), R.string.one_language_required, Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        // The uncheck is accepted: the count and the adapter shrink, and the
                        // service hides the mode.
                        selectedCount = selectedCount - 1;
                        updateCountView(selectedCount);
                        removeCheckedPreference(checkPreference);
                        notifyAdapterChanged();
                        try {
            				inputMethodService.setModeVisible(Integer.valueOf(key), false);
            			} catch (Exception e) {
            				Log.e("NewInputMethodFragment", e.getStackTrace().toString());
            			}
                        break;
                    }
                }                        
            }
        }
        // The superclass also runs for clicks that were accepted or that are not checkbox rows.
        return super.onPreferenceTreeClick(preferenceScreen, preference);
    }    
        
    @Override
    public void onResume() {
        super.onResume();
        if (serviceConnected) {
        	try {
				// Shows the selector again after onPause hid it.
				inputMethodService.showSelector();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        if (mActionBar != null) {
            mActionBar.setTitle(actionBarTitle);
            mActionBar.setDisplayShowTitleEnabled(true);
            mActionBar.setDisplayHomeAsUpEnabled(false);
            mActionBar.setDisplayShowHomeEnabled(false);
            mActionBar.setDisplayShowCustomEnabled(true);
        }
        // Reset on every resume, so the loop below starts from an empty set. Without a connection
        // it stays empty, and the first fill waits for the connect callback.
        selectedTitles = new HashSet<>();
        if (!serviceConnected) return;
        for (int i=0; i < inputMethods.size(); i++) {
            final InputMethodInfo imi = (InputMethodInfo)inputMethods.get(i);
            if (isOwnInputMethod(imi)) {
            	// The checked set, the count and the adapter are rebuilt from the service's
            	// current state rather than kept from before the pause.
            	selectedTitles = getCheckedTitles();
            	selectedCount = selectedTitles.size();
            	updateCountView(selectedCount);
            	clearAdapter();
            	for (String title : selectedTitles) {
            		addTitle(title);
            	}
            	break;
            }
        }
			
		// No rows were stored when the service reported no modes.
		List<Preference> preferences = preferencesByMethod.getOrDefault(mInputMethodId,
				new ArrayList<Preference>());
        // Each stored row's checkbox is set to match the labels just read from the service.
        for (Preference preference : preferences) {
            if (preference instanceof CheckBoxPreference) {
                String title = preference.getTitle().toString();
                boolean checked = isChecked(title, selectedTitles);
                ((CheckBoxPreference) preference).setChecked(checked);
            }
        }        
    }
    
    @Override
    public void onStop() {
        super.onStop();
        if (mActionBar != null) {
            // Hides the count view set up in onActivityCreated; onResume turns it on again.
            mActionBar.setDisplayShowCustomEnabled(false);
        }
    }
}
