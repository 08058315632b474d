/*
 * Process-wide lazy singleton that init binds to a BaseApplication. Most getters read through that
 * application, so init must run first. init starts the device-id and advertising-id fetchers,
 * whose listeners store the ids and broadcast them through CommandDispatcher, then loads the saved
 * AccountInfo from a Bundle file in the app's files directory. setAccountInfo and logout keep that
 * file, the in-memory account and the dispatched events in step.
 */
package com.qualavik.appframework.activity;

import android.content.Context;
import android.os.Bundle;

import com.qualavik.appframework.account.AccountInfo;
import com.qualavik.appframework.animation.FileUtils;
import com.qualavik.appframework.command.Command;
import com.qualavik.appframework.command.CommandDispatcher;
import com.qualavik.appframework.deviceid.AdIdFetcher;
import com.qualavik.appframework.deviceid.UdidFetcher;
import com.qualavik.appframework.notification.FcmMessageHandler;
import com.qualavik.appframework.inapp.InAppAdapter;
import com.qualavik.appframework.popup.DialogFactory;
import com.qualavik.appframework.network.ProtocolHandler;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Random;

/**
 * 여러 주요 객체의 생성 및 관리
 */
public class SessionManager {

    final String accountInfoFileName = "/AccountInfo.dat";

    static SessionManager instance;
    BaseApplication application;
    ProtocolHandler protocolHandler;
    DialogFactory commonPopupHandler;
    String udId;
    String adId;
    AccountInfo accountInfo;
    Random random;


    private SessionManager() {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    void fetchUdId() {
        UdidFetcher udidFetcher = new UdidFetcher();
        udidFetcher.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                // Stored and dispatched even when the fetcher returns null.
                udId = ((UdidFetcher)command).getUdid();
                // UDID ready
                CommandDispatcher.getInstance().dispatchEvent(10000, udId);
            }
        });
        udidFetcher.execute();
    }

    void fetchAdId() {
        AdIdFetcher fetcher = new AdIdFetcher();
        fetcher.setOnCommandResult(new Command.CommandListener() {
            @Override
            public void onCommandCompleted(Command command) {
                AdvertisingIdClient.Info idInfo = ((AdIdFetcher)command).getIdInfo();
                // With no id info, nothing is stored and no event is sent, so adId stays null.
                if (idInfo != null) {
                    adId = idInfo.getId();
                    // advertising id ready
                    CommandDispatcher.getInstance().dispatchEvent(10001, adId);
                }
            }
        });
        fetcher.execute();
    }

    void loadAccountInfo() {
        // The application's class loader lets the Bundle rebuild the parcelled AccountInfo under
        // the same key setAccountInfo writes. A null read leaves no account loaded.
        Bundle accountRoot = FileUtils.readBundleFromFile(application.getClassLoader(), getAccountInfoFilePath());
        if (accountRoot != null) {
            accountInfo = accountRoot.getParcelable("accountInfo");
        }
    }

    protected String getAccountInfoFilePath() {
        return getContext().getFilesDir() + accountInfoFileName;
    }

    public String getAPIUrl(String path) {
        ProtocolHandler handler = getProtocolHandler();
        return handler.formatAPIUrl(path);
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public String getAccountType() {
        return (accountInfo == null) ? null : accountInfo.getAccountType();
    }

    public String getAdId() { return adId; }

    public String getAppResString(int resId) { return application.getErrorMessage(resId); }

    public DialogFactory getCommonPopupHandler() {
        if (commonPopupHandler == null) {
            // Fetched from the application on first use and then cached, so later changes on the
            // application side are not seen.
            commonPopupHandler = application.getPopupHandler();
        }
        return commonPopupHandler;
    }

    public Context getContext() {
        return application;
    }

    public FcmMessageHandler getFCMMessageHandler() {
        return application.getHttpConfig();
    }

    public InAppAdapter getInAppAdapter() { return application.getInAppAdapter(); }

    public String getMemeberUid() {
        return (accountInfo == null) ? null : accountInfo.getMemberUid();
    }

    public ProtocolHandler getProtocolHandler() {
        if (protocolHandler == null) {
            // Cached the same way as the popup handler, and requires init to have set the
            // application.
            protocolHandler = application.getConfigProvider();
        }
        return protocolHandler;
    }

    public int getRandomInt(int max) {
        // Any max of 1 or less, including zero and negatives, returns 0 without calling Random,
        // whose nextInt rejects non-positive bounds. A max of 6 gives 0 to 5.
        return (max <= 1) ? 0 : random.nextInt(max);
    }

    public String getUdId() {
        return udId;
    }

    public boolean hasAccountInfo() { return (accountInfo != null); }

    public void init(BaseApplication application) {
        // Stored first because loadAccountInfo reads the file path and class loader through it.
        this.application = application;
        fetchUdId();
        fetchAdId();
        loadAccountInfo();
    }

    public void logout() {
        // Does nothing when no account is held, so a repeated logout fires no events. Otherwise
        // the in-memory account is cleared and the file removed between the two dispatched events.
        if (accountInfo != null) {
            // logging out
            CommandDispatcher.getInstance().dispatchEvent(10002, null);

            accountInfo = null;
            FileUtils.deleteFileWthBackup(getAccountInfoFilePath());
            // logged out
            CommandDispatcher.getInstance().dispatchEvent(10003, null);
        }
    }

    public boolean setAccountInfo(AccountInfo account) {
        // A null account, or a save that fails, returns false and keeps the previous account.
        if (account != null) {
            Bundle accountRoot = new Bundle();

            accountRoot.putParcelable("accountInfo", account);
            if (FileUtils.saveBundleToFile(accountRoot, getAccountInfoFilePath())) {
                // Kept only once it is on disk.
                accountInfo = account;
                // account info changed
                CommandDispatcher.getInstance().dispatchEvent(10004, account);
                return true;
            }
        }
        return false;
    }
}
