/*
 * Drives the FTP server's home screen. It loads the port, passive port, idle timeout, protocol and
 * switch settings from AccessPathPrefs into the form, checks them, and starts or stops the service
 * through MainActivity when the power button is tapped. It registers with MainApplication for
 * service binding, with FtpService for state and address changes, and with SessionMonitor for
 * session events. State, address and connectivity callbacks end in updateUi, and session callbacks
 * end in refreshSessionList, some directly and some through a 200 ms delayed post on a view.
 * updateUi redraws the status text, the reachable address rows and the enabled state of the
 * inputs, based only on whether the service is running.
 */
package app.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FtpModeAdapter;
import app.adapter.SessionAdapter;
import app.address.AddressActionDialog;
import app.base.BaseFragment;
import ftp.store.SessionMonitor;
import ftp.store.UserDatabase;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;

import app.dialog.AutomationMoreSettingsDialog;
import app.dialog.KeepRunningInfoDialog;

import listeners.ServerAddressListener;
import service.ServiceStateListener;

import app.ftp.model.FtpModeItem;
import app.ftp.model.FtpModeItem.FtpProtocol;
import app.ftp.model.SessionEvent;
import app.ftp.model.NetworkAddress;
import app.ftp.model.UserAccount;

import settings.NightModeSettings;

import java.util.ArrayList;
import java.util.List;

import util.AccessPathPrefs;
import util.AddressUtils;
import util.AndroidVersions;
import util.ShellUtils;

import net.garnovan.android.ftpserver.MainActivity;
import net.garnovan.android.ftpserver.MainApplication;
import net.garnovan.android.ftpserver.service.FtpService;
import net.garnovan.android.ftpserver.tv.R;

public class HomeFragment extends BaseFragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, ServiceStateListener, ServerAddressListener, FtpService.ServiceListener, FtpService.ServiceBindingListener {

    private EditText portEdit;
    private EditText passivePortEdit;
    private EditText idleTimeoutEdit;
    private MaterialTextView statusText;
    private ViewGroup bindAddressesContainer;
    private MaterialButton powerButton;
    private RecyclerView sessionList;
    private SessionAdapter sessionAdapter;
    /**
     * Protocol choices backing the spinner, rebuilt in onCreateView. Positions here are spinner
     * positions, so the saved protocol is mapped back to a position by scanning this list.
     */
    private final List<FtpModeItem> ftpModes = new ArrayList<>();
    private FtpModeAdapter ftpModeAdapter;
    private AppCompatSpinner ftpModeSpinner;
    private SwitchMaterial nativePortSwitch;
    private View passivePortInfoButton;
    private View keepRunningWarning;
    private View automationWarning;
    private PowerManager powerManager;

    /**
     * Set only by newInstance and consumed once by autoStartServer, so a later onCreateView on the
     * same instance does not start the server again.
     */
    private boolean startOnAppStart;

    /**
     * Inflates one address row and appends it to the container; updateUi clears the container
     * before calling this. The label comes from the protocol saved in settings: with FTPS it
     * formats host_schema_ftps with the address and port, with FTPES host_schema_ftpes, and with
     * any other protocol the plain host_schema.
     */
    private void addBindAddress(ViewGroup container, String address, int port) {
        View v = LayoutInflater.from(activity).inflate(R.layout.item_address, container, false);
        MaterialButton button = v.findViewById(R.id.item_address_host);
        AppCompatImageView imageView = v.findViewById(R.id.item_address_icon);
        FtpProtocol protocol = NightModeSettings.getProtocol(context.getApplicationContext());
        String str = getString(protocol == FtpProtocol.FTPS ? R.string.host_schema_ftps : protocol == FtpProtocol.FTPES ? R.string.host_schema_ftpes : R.string.host_schema, address, port);
        SpannableString spannable = new SpannableString(str);
        // Underlines the whole label so it reads as a link; tapping it opens the action dialog for
        // this exact host and port.
        spannable.setSpan(new UnderlineSpan(), 0, spannable.length(), 0);
        button.setText(spannable);
        button.setOnClickListener(view -> showAddressActions(address, port, view));

        // AddressUtils.isLocalAddress picks the icon: local addresses get the ethernet icon, and
        // every other address gets the public icon.
        imageView.setImageResource(AddressUtils.isLocalAddress(address) ?
                R.drawable.ic_settings_ethernet_black_24dp :
                R.drawable.ic_public_black_24dp);
        container.addView(v);
    }

    /**
     * Starts the server only when three things hold: the fragment was created with
     * dispatchStartEvent true and shows its first view, the service is not already running, and
     * the start-on-app-start preference is enabled. It goes through performClick, so auto start
     * runs the same checks as a user tap.
     */
    private void autoStartServer() {
        if(startOnAppStart) {
            // Cleared before any other check, so the attempt happens at most once per instance
            // even when the service is already running or the preference is off.
            startOnAppStart = false;
            FtpService svc = ((MainApplication) context).getFtpService();
            boolean running = (svc != null && svc.isRunning());
            if(!running) {
                if(AccessPathPrefs.getBoolean(context.getApplicationContext(), "garnovan.ftpserver.StartOnAppStarts")) {
                    powerButton.performClick();
                }
            }
        }
    }

    /**
     * The dialog receives the host and port as arguments under the keys HOST and PORT. It is shown
     * on the child fragment manager, tagged with its class name.
     */
    private void showAddressActions(String host, int port, View view) {
        AddressActionDialog dialog = new AddressActionDialog();
        Bundle args = new Bundle();
        args.putString("HOST", host);
        args.putInt("PORT", port);
        dialog.setArguments(args);
        dialog.show(getChildFragmentManager(), AddressActionDialog.class.getName());
    }

    private void refreshSessionList() {
        // Runs from a delayed post, so it skips the update when the activity is gone or finishing.
        // Otherwise it replaces the adapter's sessions with the monitor's current list and redraws
        // the whole list.
        if (activity != null && !activity.isFinishing()) {
            sessionAdapter.setSessions(SessionMonitor.getInstance().getSessions());
            sessionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Button callback of the error dialog shown when no user is enabled. It ignores its dialog
     * arguments and navigates to user management; the access path variant below does the same.
     */
    private void openUserManagement(DialogInterface dialog, int which) {
        ((MainActivity) activity).navigateTo(R.id.action_user_management);
    }

    private void openUserManagementForAccess(DialogInterface dialog, int which) {
        ((MainActivity) activity).navigateTo(R.id.action_user_management);
    }

    /**
     * Power button handler. When the service is absent or stopped, it requires an enabled user and
     * a user with an access path, then parses and checks the form, saves the values and asks
     * MainActivity to start. Otherwise it stops the server. Every path except the two user checks
     * ends in updateUi.
     */
    private void toggleServer(View view) {
        MainApplication app = (MainApplication) context;
        FtpService svc = app.getFtpService();
        if (svc == null || !svc.isRunning()) {
            // check if there is an active user account
            List<UserAccount> users = UserDatabase.getInstance().getUsers();
            boolean hasActiveAccount = false;
            for(UserAccount u : users) {
                if(u.isEnabled()) {
                    hasActiveAccount = true;
                    break;
                }
            }
            if(!hasActiveAccount) {
                showMessageDialog(R.string.error, R.string.msg_no_user_active, this::openUserManagement);
                return;
            }
            // This check is independent of the one above. An enabled user and a different,
            // disabled user that holds the only access path still pass both checks.
            boolean hasAccessPath = false;
            for(UserAccount u : users) {
                if(!u.getAccessPaths().isEmpty()) {
                    hasAccessPath = true;
                    break;
                }
            }
            if(!hasAccessPath) {
                showMessageDialog(R.string.error, R.string.msg_no_access_path_active,this::openUserManagementForAccess);
                return;
            }
            // start
            int ftpPort = -1;
            // -1 marks a field that did not parse. An unparsed port is a hard error, while the
            // other two fields fall through to the range checks below.
            int ftpPassivePort = -1;
            int ftpTimeout = -1;
            try {
                ftpPort = Integer.parseInt(portEdit.getText().toString());
            } catch (NumberFormatException ignored) {
            }
            // Typing -1 also lands here, because it equals the marker for unparsed text.
            if (ftpPort == -1) {
                showMessageDialog(R.string.error, R.string.msg_invalid_port, null);
                updateUi();
                return;
            }
            try {
                ftpPassivePort = Integer.parseInt(passivePortEdit.getText().toString());
            } catch (Exception ignored) {
            }
            int minFtpTimeout = getResources().getInteger(R.integer.minimum_ftp_idle_timeout);
            try {
               ftpTimeout = Integer.parseInt(idleTimeoutEdit.getText().toString());
            } catch (Exception ignored) {
            }
            // The checks run in order and stop at the first failure. Port 21 gives the reserved
            // port message. Port 2121 with passive port 70000 gives the out of range message.
            // Valid ports with timeout text abc, parsed as -1, give the timeout message whenever
            // the minimum is zero or more. A passive port that failed to parse stays -1 and passes
            // these checks.
            if (ftpPort < 1024) {
                showMessageDialog(R.string.error, R.string.msg_using_reserved_port, null);
            } else if (ftpPort > 65535 || ftpPassivePort > 65535) {
                showMessageDialog(R.string.error, R.string.msg_out_of_range_port, null);
            } else if(ftpTimeout < minFtpTimeout) {
                String msg = getString(R.string.msg_idle_timeout_too_short, minFtpTimeout);
                showTextDialog(R.string.error, msg, null);
            } else {
                // The passive port and timeout are saved only when positive, so a blank passive
                // port leaves the stored value unchanged. The port is always saved, and all three
                // are written before startServer is called.
                if(ftpPassivePort > 0) {
                    AccessPathPrefs.putIntSync(getContext(), "garnovan.ftpserver.FtpPassivePort", ftpPassivePort, true);
                }
                if(ftpTimeout > 0) {
                    AccessPathPrefs.putIntSync(getContext(), "garnovan.ftpserver.FtpServerTimeout", ftpTimeout, true);
                }
                AccessPathPrefs.putIntSync(getContext(), "garnovan.ftpserver.FtpPort", ftpPort, true);
                // register the host fragment for session updates
                if(hostFragment instanceof HomeFragment) {
                    SessionMonitor.getInstance().addListener((HomeFragment) hostFragment);
                }
                ((MainActivity) activity).startServer();
                // The label set here is overwritten by updateUi at the end, which reads the real
                // service state.
                powerButton.setText(R.string.stop_server);
                try {
                    ((MainActivity) activity).onServerStarted();
                } catch (Exception ignored) {}
            }
        } else {
            ((MainActivity) activity).stopServer();
            ((MainActivity) activity).onServerStopped();
        }
        updateUi();
    }

    /**
     * Forwards a tap on the info button to the message group, whose own click listener opens the
     * keep-running dialog.
     */
    private static void onKeepRunningClick(final View viewGroup, final View anchor) {
        viewGroup.performClick();
    }

    private void showKeepRunningInfo(final View view) {
        final KeepRunningInfoDialog dialog = new KeepRunningInfoDialog();
        dialog.show(getChildFragmentManager(), KeepRunningInfoDialog.class.getName());
    }

    /**
     * Forwards a tap on the automation button to its group, whose click listener opens the
     * automation settings dialog.
     */
    private static void onAutomationButtonClick(View viewGroup, View imageButton) {
        viewGroup.performClick();
    }

    private void showAutomationSettings(final View view) {
        final AutomationMoreSettingsDialog dialog = new AutomationMoreSettingsDialog();
        dialog.show(getChildFragmentManager(), AutomationMoreSettingsDialog.class.getName());
    }

    /**
     * Wraps updateUi for delayed posts and discards any exception, so a refresh that fires when
     * views or the service are no longer usable does not propagate.
     */
    private void refreshStatusSafe() {
        try {
            updateUi();
        } catch (Exception ignored) {
        }
    }

    /**
     * The start flag is held in a field, not in the arguments bundle. autoStartServer reads and
     * clears it during onCreateView.
     */
    public static HomeFragment newInstance(boolean dispatchStartEvent) {
        Bundle bundle = new Bundle();
        HomeFragment home = new HomeFragment();
        home.setArguments(bundle);
        home.startOnAppStart = dispatchStartEvent;
        return home;
    }

    private void scheduleStatusRefresh() {
        // Queues refreshSessionList to run on the main thread about 200 ms later. The session
        // callbacks go through this rather than touching the adapter themselves.
        sessionList.removeCallbacks(null);
        sessionList.postDelayed(this::refreshSessionList, 200);
    }

    /**
     * Redraws everything from one fact, whether the service exists and is running. The address
     * rows are rebuilt from scratch on each call, and the settings inputs are locked while the
     * server runs.
     */
    private void updateUi() {
        MainApplication app = (MainApplication) context;
        FtpService svc = app.getFtpService();
        boolean running = (svc != null && svc.isRunning());
        statusText.setText(running ? R.string.service_running_on_addresses : R.string.service_not_running);
        bindAddressesContainer.removeAllViews();
        if(running) {
            // Each address adds one row. A second row with the external host and the same port is
            // added when the passive port is opened and an external host is known, so two
            // addresses with one of them mapped give three rows.
            List<NetworkAddress> addresses = svc.getUniqueNetworkAddresses();
            for(NetworkAddress address : addresses) {
                addBindAddress(bindAddressesContainer, address.host, address.port);
                if(address.passivePortOpened && !TextUtils.isEmpty(address.externalHost)) {
                    addBindAddress(bindAddressesContainer, address.externalHost, address.port);
                }
            }
        }
        powerButton.setTag(running);
        powerButton.setText(running ? R.string.stop_server : R.string.start_server);
        portEdit.setEnabled(!running);
        idleTimeoutEdit.setEnabled(!running);
        nativePortSwitch.setEnabled(!running);
        ftpModeSpinner.setEnabled(!running);
        passivePortInfoButton.setVisibility(running ? View.VISIBLE : View.GONE);
        // The passive port field stays locked while automatic router port opening is on, even when
        // stopped. onCreateView makes sure this key exists.
        boolean autoOpenRouterPort = AccessPathPrefs.getBoolean(getContext(), "garnovan.ftpserver.AutoOpenRouterPort");
        passivePortEdit.setEnabled(!running && !autoOpenRouterPort);
    }

    private void scheduleServiceRefresh() {
        try {
            portEdit.removeCallbacks(null);
            // Posting through the view runs refreshStatusSafe on the main thread about 200 ms
            // later, whatever thread the address callback arrived on.
            portEdit.postDelayed(this::refreshStatusSafe, 200);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAddressesUpdated() {
        scheduleServiceRefresh();
    }

    @Override
    public void onExternalIpResult(boolean success, String externalIpOrErrorMessage, NetworkAddress mapping) {
        scheduleServiceRefresh();
    }

    @Override
    public void onSessionsCleared() {
        scheduleStatusRefresh();
    }

    /**
     * Refreshes the screen, then follows the service state. Address updates are subscribed while
     * running and unsubscribed once stopped, and a non-null message on stop is shown as an error.
     */
    @Override
    public void onServerStateChanged(boolean running, String message){
        updateUi();
        FtpService svc = ((MainApplication) context).getFtpService();
        if(svc != null) {
            if (running) {
                svc.addAddressListener(this);
            } else {
                svc.removeAddressListener(this);
                if (message != null) {
                    showError(message);
                }
            }
        }
    }

    @Override
    public void onSessionOpened(SessionEvent event) {
        scheduleStatusRefresh();
    }

    @Override
    public void onConnectivityChanged(boolean connected) {
        updateUi();
    }

    /**
     * Subscribes to service state changes once the service is bound. Those changes then arrive in
     * onServerStateChanged, which manages the address listener.
     */
    @Override
    public void onServiceBound(boolean bound, FtpService svc) {
        if(bound && svc != null) {
            svc.addServiceStateListener(this);
        }
    }

    @Override
    public void onMappingUpdated(NetworkAddress networkAddress) {
        scheduleServiceRefresh();
    }

    @Override
    public void onSessionClosed(SessionEvent event) {
        scheduleStatusRefresh();
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        final int viewId = buttonView.getId();
        if (viewId == R.id.sw_native_port) {
            if (isChecked) {
                // The Handler is created on the thread running this listener, the main thread for
                // a switch, so anything the worker posts runs there.
                final Handler handler = new Handler();
                new Thread() {
                    @Override
                    public void run() {
                        boolean nativePortSupported = false;
                        // First test: the kernel's iptables table names must contain nat. The ssh
                        // probe below runs only when this test fails.
                        Pair<String, String> result = ShellUtils.runCommand("cat /proc/net/ip_tables_names");
                        if (result != null && !TextUtils.isEmpty(result.first)) {
                            nativePortSupported = result.first.contains("nat");
                        }
                        if (!nativePortSupported) {
                            // Second test: it requires a non-null first element, and then passes
                            // when the second element is empty or contains usage:.
                            result = ShellUtils.runCommand("ssh");
                            if (result != null && result.first != null) {
                                nativePortSupported = TextUtils.isEmpty(result.second) || result.second.contains("usage:");
                            }

                            if (!nativePortSupported) {
                                handler.post(() -> {
                                    // Unchecking the switch fires this listener again with false,
                                    // which stores NativePort as false.
                                    nativePortSwitch.setChecked(false);
                                    showMessageDialog(R.string.error, R.string.msg_native_port_test_failed, null);
                                });
                            }
                        }

                        // Only a passing test writes true, and it does so from the worker thread.
                        // A failing test reaches false through the unchecking above.
                        if (nativePortSupported) {
                            AccessPathPrefs.setBoolean(getContext(), "garnovan.ftpserver.NativePort", true);
                        }
                    }
                }.start();
            } else {
                AccessPathPrefs.setBoolean(getContext(), "garnovan.ftpserver.NativePort", false);
            }
        }
        else if (viewId == R.id.sw_email_notification) {
            AccessPathPrefs.setBoolean(getContext(), "garnovan.ftpserver.EnableEmailNotification", isChecked);
        }
    }

    @Override
    public void onClick(View view) {
        final int viewId = view.getId();
        if (viewId == R.id.ib_native_port) {
            showMessageDialog(R.string.app_name, R.string.msg_native_port_help, null);
        }
        else if (viewId == R.id.iv_passive_port_info) {
            FtpService svc = ((MainApplication) context).getFtpService();
            if(svc != null) {
                showTextDialog(R.string.ftp_passive_port, svc.getPassivePorts(), null);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        logger.debug("onCreateView");

        View view = inflater.inflate(R.layout.fragment_home, container, false);

        powerManager = (PowerManager) view.getContext().getSystemService(Context.POWER_SERVICE);

        portEdit = view.findViewById(R.id.edt_ftp_port);
        String defPort = getString(R.string.default_ftp_port);
        // -1 means nothing is stored, and then the default port string from resources is shown. A
        // stored 2121 is shown as 2121.
        int currentPort = AccessPathPrefs.getInt(getContext(), "garnovan.ftpserver.FtpPort", -1);
        defPort = currentPort != -1 ? String.valueOf(currentPort) : defPort;
        portEdit.setText(defPort);

        passivePortInfoButton = view.findViewById(R.id.iv_passive_port_info);
        passivePortInfoButton.setOnClickListener(this);

        passivePortEdit = view.findViewById(R.id.edt_ftp_passive_port);
        String defPassivePort = getString(R.string.default_ftp_passive_port);
        currentPort = AccessPathPrefs.getInt(getContext(), "garnovan.ftpserver.FtpPassivePort", -1);
        defPassivePort = currentPort != -1 ? String.valueOf(currentPort) : defPassivePort;
        passivePortEdit.setText(defPassivePort);

        idleTimeoutEdit = view.findViewById(R.id.edt_ftp_idle_timeout);
        int defSvcIdleTimeout = getResources().getInteger(R.integer.default_ftp_idle_timeout);
        // Unlike the ports, the timeout falls back to the resource default directly inside getInt.
        int curSvcIdleTimeout = AccessPathPrefs.getInt(getContext(), "garnovan.ftpserver.FtpServerTimeout", defSvcIdleTimeout);
        idleTimeoutEdit.setText(String.valueOf(curSvcIdleTimeout));

        statusText = view.findViewById(R.id.tv_service_status);
        bindAddressesContainer = view.findViewById(R.id.tv_service_bind_addresses);

        powerButton = view.findViewById(R.id.btn_service_power);
        powerButton.setOnClickListener(this::toggleServer);

        sessionList = view.findViewById(R.id.rv_active_sessions);
        LinearLayoutManager mgr = new LinearLayoutManager(activity);
        sessionList.setLayoutManager(mgr);
        sessionAdapter = new SessionAdapter(activity, SessionMonitor.getInstance().getSessions());
        sessionList.setAdapter(sessionAdapter);
        // Keeps this fragment informed of session opens, closes and clears; onDestroyView removes
        // it again.
        SessionMonitor.getInstance().addListener(this);

        ftpModes.clear();
        ftpModes.add(new FtpModeItem(getString(R.string.ftp), FtpProtocol.FTP));
        // FTPS and FTPES are offered only from API 18 (Jelly Bean MR2) on, so older devices see
        // plain FTP alone.
        if(AndroidVersions.isAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
            ftpModes.add(new FtpModeItem(getString(R.string.ftps), FtpProtocol.FTPS));
            ftpModes.add(new FtpModeItem(getString(R.string.ftpes), FtpProtocol.FTPES));
        }
        ftpModeSpinner = view.findViewById(R.id.spinner_ftp_mode);
        ftpModeAdapter = new FtpModeAdapter(activity, ftpModes);
        // A selection stores the protocol's enum ordinal, so the saved value depends on the
        // declaration order of FtpProtocol.
        ftpModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                logger.debug("onItemSelected: " + position);
                FtpModeItem item = ftpModeAdapter.getItem(position);
                if(item != null) {
                    AccessPathPrefs.putInt(getContext(), "garnovan.ftpserver.FTPMode", item.protocol.ordinal());
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });
        ftpModeSpinner.setAdapter(ftpModeAdapter);
        FtpProtocol mode = NightModeSettings.getProtocol(getContext());
        // Selects the position of the saved protocol. If that protocol is not in the list, such as
        // FTPS on a device below API 18, no selection is made here.
        for(int p = 0; p < ftpModes.size(); p++) {
            if(ftpModes.get(p).protocol == mode) {
                ftpModeSpinner.setSelection(p);
                break;
            }
        }
        // Stores an explicit false for the router port option when it was never set, so updateUi
        // reads a stored value.
        if(!AccessPathPrefs.contains(getContext(), "garnovan.ftpserver.AutoOpenRouterPort")) {
            AccessPathPrefs.setBoolean(getContext(), "garnovan.ftpserver.AutoOpenRouterPort", false);
        }

        AppCompatImageButton nativePortHelpButton = view.findViewById(R.id.ib_native_port);
        nativePortHelpButton.setOnClickListener(this);

        nativePortSwitch = view.findViewById(R.id.sw_native_port);
        // The initial state is set before the listener is attached, so restoring a saved true does
        // not start the shell test.
        nativePortSwitch.setChecked(AccessPathPrefs.getBoolean(getContext(), "garnovan.ftpserver.NativePort", false));
        nativePortSwitch.setOnCheckedChangeListener(this);

        SwitchMaterial emailNotificationSwitch = view.findViewById(R.id.sw_email_notification);
        emailNotificationSwitch.setChecked(AccessPathPrefs.getBoolean(getContext(), "garnovan.ftpserver.EnableEmailNotification", false));
        emailNotificationSwitch.setOnCheckedChangeListener(this);

        keepRunningWarning = view.findViewById(R.id.image_view_keep_server_running_warning);

        View keepRunningMessage = view.findViewById(R.id.view_group_keep_server_running);

        View keepRunningInfoButton = view.findViewById(R.id.image_button_keep_server_running);
        // The info button only forwards its tap to the message group, so both open the same
        // dialog.
        keepRunningInfoButton.setOnClickListener((view1 -> onKeepRunningClick(keepRunningMessage,view1)));

        keepRunningMessage.setOnClickListener(this::showKeepRunningInfo);

        automationWarning = view.findViewById(R.id.image_view_automation_warning);

        View automationAdvancedSettings = view.findViewById(R.id.view_group_automation_more_settings);

        View automationInfoButton = view.findViewById(R.id.image_button_automation_more_settings);
        automationInfoButton.setOnClickListener((view1 -> onAutomationButtonClick(automationAdvancedSettings, view1)));

        automationAdvancedSettings.setOnClickListener((view2 -> showAutomationSettings(view2)));

        ((MainApplication) context).addServiceBindingListener(this);

        updateUi();

        // Runs last, after updateUi, so the start checks see a fully built view.
        autoStartServer();
        return view;
    }

    /**
     * Removes every listener registered in onCreateView and onServerStateChanged.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainApplication) context).removeServiceBindingListener(this);
        FtpService svc = ((MainApplication) context).getFtpService();
        if(svc != null) {
            svc.removeAddressListener(this);
            svc.removeServiceStateListener(this);
        }
        SessionMonitor.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // isAtMost(LOLLIPOP_MR1) being false means API 23 or later, where the battery optimization
        // query exists. Older versions count as ignoring optimizations, so the warning stays
        // hidden.
        final boolean androidMMinimum = !AndroidVersions.isAtMost(Build.VERSION_CODES.LOLLIPOP_MR1);
        boolean isIgnoringBatteryOptimizations = true;
        // The package name is passed as a literal rather than read from the context.
        if (androidMMinimum && !powerManager.isIgnoringBatteryOptimizations("net.garnovan.android.ftpserver.tv")) {
            isIgnoringBatteryOptimizations = false;
        }
        keepRunningWarning.setVisibility(isIgnoringBatteryOptimizations ? View.GONE : View.VISIBLE);

        // The automation warning shows only on versions newer than Android 11 while battery
        // optimizations still apply to the app.
        boolean hideAutomationWarning = AndroidVersions.isAtMost(Build.VERSION_CODES.R) || isIgnoringBatteryOptimizations;
        automationWarning.setVisibility(hideAutomationWarning ? View.GONE : View.VISIBLE);
    }
}
