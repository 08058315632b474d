/*
 * Base activity that builds its content once, passes each lifecycle callback to a list of
 * registered ActivityLifecycleHandler objects, and owns the helpers tied to the screen: a popup
 * manager, an optional in-app adapter, an optional SNS connector, a PhotoPicker kept across
 * recreation and a list of cancellable commands. onCreate restores the PhotoPicker and any
 * handlers stored in the saved Bundle, reports the screen to analytics, then calls initContent
 * unless a subclass defers it. While active, the in-app adapter and SNS connector sit in the
 * handler list, so they see activity and permission results. onDestroy tears everything down in a
 * fixed order.
 */
package com.qualavik.appframework.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.qualavik.appframework.analytics.AnalyticsManager;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.DataCommandListener;
import com.qualavik.appframework.command.DelayedCommand;
import com.qualavik.appframework.inapp.InAppAdapter;
import com.qualavik.appframework.photo.PhotoPicker;
import com.qualavik.appframework.popup.BasePopupView;
import com.qualavik.appframework.popup.DialogFactory;
import com.qualavik.appframework.popup.EditDialogPopup;
import com.qualavik.appframework.popup.MessageDialog;
import com.qualavik.appframework.popup.PopupHost;
import com.qualavik.appframework.popup.PopupManager;
import com.qualavik.appframework.sns.SnsConnectListener;
import com.qualavik.appframework.sns.SnsProvider;
import com.qualavik.appframework.sns.SnsUser;

import java.util.ArrayList;
import java.util.Set;

public abstract class BaseActivity extends AppCompatActivity implements SnsConnectListener, InAppAdapter.Listener {
    /**
     * Set and cleared only through connectOAuth and disconnectOAuth, which also add it to
     * eventHandlers and remove it again.
     */
    protected SnsProvider oauthConnector;
    /**
     * Guards initContent so the layout is inflated and initViews runs at most once per instance.
     */
    protected boolean contentInitialized;
    /**
     * True from onPause until the next onResume.
     */
    protected boolean paused;
    /**
     * Set in onDestroy and never reset.
     */
    protected boolean destroyed;
    /**
     * Holds the Bundle passed to onCreate until initContent runs, so subclasses can read it in
     * initViews.
     */
    protected Bundle savedInstanceState;
    /**
     * The anonymous subclass ties the popup manager to this activity; every dialog built here gets
     * this object as its host.
     */
    protected PopupManager popupController = new PopupManager() {
        @Override
        public BaseActivity getActivity() {
            return BaseActivity.this;
        }
    };
    protected InAppAdapter inAppAdapter;
    /**
     * Created lazily by registerActivityEventHandler and set back to null at the end of onDestroy.
     * Each dispatch loop iterates over a copy, so a handler may unregister itself or another
     * handler during its callback.
     */
    protected ArrayList<ActivityLifecycleHandler> eventHandlers;
    /**
     * Parcelled under the key AF_CPS in onSaveInstanceState and read back in onCreate, where
     * init(this) re-attaches it; closePersistentState calls close(this) and drops it.
     */
    protected PhotoPicker persistentState;
    /**
     * Cancelled together by clearAllManagedCommands in onDestroy; managed timers also remove
     * themselves when they complete.
     */
    protected ArrayList<Command> managedCommands = new ArrayList<>();

    public BaseActivity()
    {
        super();
    }

    protected abstract int getLayoutResId();
    protected abstract void initViews();
    protected abstract String getScreenName();

    /**
     * A layout id of 0 skips setContentView and initViews but still marks the content ready and
     * calls onContentReady, so a subclass can build its views another way.
     */
    protected void initContent()
    {
        if (!contentInitialized) {
            int layoutResId = getLayoutResId();
            if (layoutResId != 0) {
                setContentView(layoutResId);
                initViews();
            }
            contentInitialized = true;
            // Cleared after initViews, so the restored Bundle is not held for the activity's
            // lifetime.
            savedInstanceState = null;
            onContentReady();
        }
    }

    protected void closePersistentState() {
        if (persistentState != null) {
            persistentState.close(this);
            persistentState = null;
        }
    }

    /**
     * Returning false leaves the content uninitialized and savedInstanceState held; the subclass
     * must then call initContent itself.
     */
    protected boolean shouldInitializeContent(Bundle savedInstanceState) {
        return true;
    }

    protected void onContentReady()
    {

    }

    /**
     * Called by notifyActivityEventHandlerMessage for code 1000; isSuccess is false exactly when
     * uris is null.
     */
    protected void onFileChooserResult(boolean isSuccess, Uri[] uris)
    {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (eventHandlers != null) {
            for (ActivityLifecycleHandler h : new ArrayList<>(eventHandlers)) {
                // The first handler that returns true consumes the result and super is skipped; if
                // none does, the result falls through to super.
                if (h.handleOnActivityResult(this, requestCode, resultCode, data))
                    return;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the screen while any popup is up, even one that cannot be cancelled.
        if (tryDismissPopupView())
            return;   // consumed!
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // restore state
        if (savedInstanceState != null) {
            // Restored before the handlers and the content, so initViews can already use it.
            persistentState = savedInstanceState.getParcelable("AF_CPS");
            if (persistentState != null) {
                persistentState.init(this);
            }
            // restore values
            Set<String> keys = savedInstanceState.keySet();
            // Any Bundle value that is itself an ActivityLifecycleHandler is asked to restore from
            // the whole Bundle; these handlers are not added to eventHandlers.
            for (String key : keys) {
                Object obj = savedInstanceState.get(key);
                if (obj instanceof ActivityLifecycleHandler) {
                    ActivityLifecycleHandler handler = (ActivityLifecycleHandler)obj;
                    handler.handleOnRestoreInstanceState(this, savedInstanceState);
                }
            }
        }

        // Reported on every creation, including recreation after a configuration change.
        AnalyticsManager.getInstance().reportScreen(getScreenName());

        // Stored before the check, so a deferred call to initContent still sees it.
        this.savedInstanceState = savedInstanceState;
        if (shouldInitializeContent(savedInstanceState)) {
            initContent();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Popups are dismissed and handlers notified before the SNS connector and in-app adapter
        // are unregistered and closed, so those two still receive handleOnDestroy; the list is
        // nulled last.
        destroyed = true;
        popupController.dismissAllPopupView();
        if (eventHandlers != null) {
            for (ActivityLifecycleHandler h : new ArrayList<>(eventHandlers)) {
                h.handleOnDestroy(this);
            }
        }
        disconnectOAuth();
        closeInAppModule();
        clearAllManagedCommands();
        closePersistentState();
        eventHandlers = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
        if (eventHandlers != null) {
            for (ActivityLifecycleHandler h : new ArrayList<>(eventHandlers)) {
                h.handleOnPause(this);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (eventHandlers != null) {
            for (ActivityLifecycleHandler h : new ArrayList<>(eventHandlers)) {
                // As with activity results, the first handler returning true stops dispatch and
                // super is skipped.
                if (h.handleOnRequestPermissionsResult(this, requestCode, permissions, grantResults))
                    return;
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        if (eventHandlers != null) {
            for (ActivityLifecycleHandler h : new ArrayList<>(eventHandlers)) {
                h.handleOnResume(this);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (eventHandlers != null) {
            for (ActivityLifecycleHandler h : new ArrayList<>(eventHandlers)) {
                h.handleOnSaveInstanceState(this, outState);
            }
        }

        if (persistentState != null) {
            // Written only while a PhotoPicker is active, so otherwise onCreate finds null under
            // this key.
            outState.putParcelable("AF_CPS", persistentState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (eventHandlers != null) {
            for (ActivityLifecycleHandler h : new ArrayList<>(eventHandlers)) {
                h.handleOnStart(this);
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (eventHandlers != null) {
            for (ActivityLifecycleHandler h : new ArrayList<>(eventHandlers)) {
                h.handleOnStop(this);
            }
        }
    }

    public void addManagedCommand(Command command) {
        managedCommands.add(command);
    }

    /**
     * A nonzero tag replaces any pending managed command with the same tag, while tag 0 never
     * replaces one. For example, calling this twice with tag 7 within the delay cancels the first
     * timer, and only the second listener fires.
     */
    public void addManagedTimer(long millis, int tag, Object data, Command.CommandListener resultListener) {
        if (tag != 0) {
            removeManagedCommandWithTag(tag);
        }
        DelayedCommand timer = new DelayedCommand(millis);
        addManagedCommand(timer);
        // The caller's listener is kept in the DataCommandListener's data field; on completion the
        // timer removes itself from managedCommands, clears that field, then notifies the
        // listener.
        timer.setOnCommandResult(new DataCommandListener(resultListener) {
            @Override
            public void onCommandCompleted(Command command) {
                BaseActivity.this.removeManagedCommand(command);
                // release the stored listener before notifying it
                Command.CommandListener listener = (Command.CommandListener) this.data;
                this.data = null;
                listener.onCommandCompleted(command);
            }
        });
        // Tag and data are set before execute, so removeManagedCommandWithTag can find the timer
        // as soon as it runs.
        timer.setTag(tag);
        timer.setData(data);
        timer.execute();
    }

    public void clearAllManagedCommands() {
        // Cancels every command first, then empties the list in one step.
        for (Command child: managedCommands) {
            child.cancel();
        }
        managedCommands.clear();
    }

    public void closeInAppModule() {
        if (inAppAdapter != null) {
            // Unregistered before closeAdapter, so the closing adapter gets no further lifecycle
            // callbacks.
            unregisterActivityEventHandler(inAppAdapter);
            inAppAdapter.closeAdapter();
            inAppAdapter = null;
        }
    }

    public void connectOAuth(SnsProvider connector) {
        // Disconnects any previous connector first, so at most one is registered; passing null
        // only disconnects.
        disconnectOAuth();
        oauthConnector = connector;
        if (oauthConnector != null) {
            // Registered before connectSNS is called, so the connector already receives lifecycle
            // and result callbacks while connecting.
            registerActivityEventHandler(oauthConnector);
            oauthConnector.connectSNS(this, this);
        }
    }

    public void disconnectOAuth() {
        if (oauthConnector != null) {
            unregisterActivityEventHandler(oauthConnector);
            oauthConnector.disconnect();
            oauthConnector = null;
        }
    }

    public InAppAdapter getCurrentInAppAdapter() {
        return inAppAdapter;
    }

    public BasePopupView getLoadingPopupView() {
        return popupController==null?null:popupController.getLoadingPopupView();
    }

    public PopupHost getPopupController() {
        return popupController;
    }

    public void hideLoadingPopupView() {
        BasePopupView v = getLoadingPopupView();
        if (v != null) {
            v.dismiss();
        }
    }

    /**
     * Returns false without doing anything if an adapter is already active. The loading popup is
     * hidden in onInAppAdapterInitResult, or at once when init fails. On failure the field is reset
     * so init can be retried.
     */
    public boolean initInAppModule(String userId, boolean demoMode, int environment) {
        if (inAppAdapter != null)
            return false;
        showLoadingPopupView();
        inAppAdapter = SessionManager.getInstance().getInAppAdapter();
        boolean ret = inAppAdapter.initAdapter(this, userId, environment, demoMode, this);
        if (ret) {
            // Only an adapter that initialized successfully joins the handler list;
            // closeInAppModule removes it again.
            registerActivityEventHandler(inAppAdapter);
        }
        else {
            inAppAdapter = null;
            hideLoadingPopupView();
        }
        return ret;
    }

    @Override
    public void onInAppAdapterInitResult(InAppAdapter inAppAdapter, InAppAdapter.AdapterState initFailed) {
        // Hides the loading popup shown by initInAppModule, whatever the init state reported.
        hideLoadingPopupView();
    }

    @Override
    public void onInAppAdapterInventoryResult(InAppAdapter inAppAdapter, boolean isSuccess) {

    }

    @Override
    public void onInAppAdapterPurchaseResult(InAppAdapter inAppAdapter, boolean isSuccess) {

    }

    @Override
    public void onInAppAdapterConsumeResult(InAppAdapter inAppAdapter, boolean isSuccess) {

    }

    /**
     * Returns true if at least one permission is not yet granted. For example, two permissions
     * with one granted gives true. Below Android M it always returns false, because the runtime
     * check is skipped.
     */
    public boolean needRequestPermissions(String[] permissions) {
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
            ArrayList<String> reqList = new ArrayList<>();
            for (String p: permissions) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    reqList.add(p);
                }
            }

            if (reqList.size() > 0) {
                return true;
            }
        }
        return false;
    }

    public void notifyActivityEventHandlerMessage(int what, Object message) {
        // Only code 1000 is handled: a null message reports failure with a null array, and any
        // other value is cast to Uri[]. Other codes are ignored.
        switch (what) {
            case 1000:
                onFileChooserResult(message!=null, (Uri[])message);
                break;
        }
    }

    @Override
    public void onSNSConnectResult(SnsProvider connector, SnsUser snsInfo) {

    }

    public void registerActivityEventHandler(ActivityLifecycleHandler handler) {
        if (eventHandlers == null)
            eventHandlers = new ArrayList<>();
        // No duplicate check is made; a handler registered twice receives each callback twice.
        eventHandlers.add(handler);
    }

    public void removeManagedCommand(Command command) {
        managedCommands.remove(command);
    }

    public void removeManagedCommandWithTag(int tag) {
        // Cancels and removes only the first command with the tag; the break also keeps the loop
        // from continuing over a list it has just modified.
        for (Command child: managedCommands) {
            if (child.getTag() == tag) {
                child.cancel();
                removeManagedCommand(child);
                break;
            }
        }
    }

    /**
     * Requests only the permissions not yet granted and returns true when a request was issued;
     * the answer arrives in onRequestPermissionsResult with callbackId as the request code.
     * Returns false when nothing is missing or below Android M.
     */
    public boolean requestPermissions(int callbackId, String[] permissions) {
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.M) {
            ArrayList<String> reqList = new ArrayList<>();
            for (String p: permissions) {
                if (checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    reqList.add(p);
                }
            }

            if (reqList.size() == 0)
                return false;

            // Resolves to the platform overload that takes the array first and the code second.
            requestPermissions(reqList.toArray(new String[] {}), callbackId);
            return true;
        }
        return false;
    }

    /**
     * Uses the factory's two-button default type with no title and no alternate button; the dialog
     * is hosted by popupController, so back can dismiss it.
     */
    public MessageDialog showConfirmMessage(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
    {
        DialogFactory popupHandler = SessionManager.getInstance().getCommonPopupHandler();
        MessageDialog dlg = new MessageDialog(getApplicationContext(), popupController, popupHandler.getDefaultDialogType(false), null, message, okListener, cancelListener, null);
        dlg.show();
        return dlg;
    }

    public MessageDialog showConfirmMessage(String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener)
    {
        DialogFactory popupHandler = SessionManager.getInstance().getCommonPopupHandler();
        MessageDialog dlg = new MessageDialog(getApplicationContext(), popupController, popupHandler.getDefaultDialogType(false), title, message, okListener, cancelListener, null);
        dlg.show();
        return dlg;
    }

    public MessageDialog showConfirmMessage(String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, int dialogType)
    {
        MessageDialog dlg = new MessageDialog(getApplicationContext(), popupController, dialogType, title, message, okListener, cancelListener, null);
        dlg.show();
        return dlg;
    }

    public MessageDialog showConfirmMessage(String title, String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener, DialogInterface.OnClickListener altListener, int dialogType)
    {
        MessageDialog dlg = new MessageDialog(getApplicationContext(), popupController, dialogType, title, message, okListener, cancelListener, altListener);
        dlg.show();
        return dlg;
    }

    /**
     * Uses the factory's default edit type, with param 0 and no user data.
     */
    public EditDialogPopup showEditMessage(String title, String message, String hint, String input, EditDialogPopup.EditDialogPopupListener listener) {
        DialogFactory popupHandler = SessionManager.getInstance().getCommonPopupHandler();
        EditDialogPopup dlg = new EditDialogPopup(getApplicationContext(), popupController, popupHandler.getDefaultEditDialogType(), title, message, input, hint, listener, 0, null);
        dlg.show();
        return dlg;
    }

    public EditDialogPopup showEditMessage(String title, String message, String hint, String input, EditDialogPopup.EditDialogPopupListener listener, int dialogType, int param, Object userData) {
        EditDialogPopup dlg = new EditDialogPopup(getApplicationContext(), popupController, dialogType, title, message, input, hint, listener, param, userData);
        dlg.show();
        return dlg;
    }

    public void showLoadingPopupView() {
        // Builds a fresh loading popup on each call; hideLoadingPopupView dismisses only the one
        // popupController reports.
        SessionManager.getInstance().getCommonPopupHandler().createLoadingPopupView(this).show();
    }

    /**
     * The showMessage overloads use the factory's single-button default type and never set a
     * cancel or alternate listener.
     */
    public MessageDialog showMessage(String message)
    {
        DialogFactory popupHandler = SessionManager.getInstance().getCommonPopupHandler();
        MessageDialog dlg = new MessageDialog(getApplicationContext(), popupController, popupHandler.getDefaultDialogType(true), null, message, null, null, null);
        dlg.show();
        return dlg;
    }

    public MessageDialog showMessage(String message, DialogInterface.OnClickListener listener)
    {
        DialogFactory popupHandler = SessionManager.getInstance().getCommonPopupHandler();
        MessageDialog dlg = new MessageDialog(getApplicationContext(), popupController, popupHandler.getDefaultDialogType(true), null, message, listener, null, null);
        dlg.show();
        return dlg;
    }

    public MessageDialog showMessage(String title, String message)
    {
        DialogFactory popupHandler = SessionManager.getInstance().getCommonPopupHandler();
        MessageDialog dlg = new MessageDialog(getApplicationContext(), popupController, popupHandler.getDefaultDialogType(true), title, message, null, null, null);
        dlg.show();
        return dlg;
    }

    public MessageDialog showMessage(String title, String message, DialogInterface.OnClickListener okListener)
    {
        DialogFactory popupHandler = SessionManager.getInstance().getCommonPopupHandler();
        MessageDialog dlg = new MessageDialog(getApplicationContext(), popupController, popupHandler.getDefaultDialogType(true), title, message, okListener, null, null);
        dlg.show();
        return dlg;
    }

    public MessageDialog showMessage(String title, String message, DialogInterface.OnClickListener okListener, int dialogType)
    {
        MessageDialog dlg = new MessageDialog(getApplicationContext(), popupController, dialogType, title, message, okListener, null, null);
        dlg.show();
        return dlg;
    }

    public boolean tryDismissPopupView() {
        if (popupController.hasPopupView()) {
            if (popupController.isCancellable()) {
                popupController.dismissTopPopupView();
            }
            // A popup that is not cancellable stays in place, but the call still reports it as
            // handled.
            return true;
        }
        return false;
    }

    public void unregisterActivityEventHandler(ActivityLifecycleHandler handler) {
        if (eventHandlers != null)
            eventHandlers.remove(handler);
    }
}
