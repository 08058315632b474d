/*
 * Fills in defaults for BaseApplication: logging off unless a stored preference turns it on, the
 * common popup handler, and error text for codes 1 to 3.
 */
package com.qualavik.appframework.activity;

import com.qualavik.appframework.popup.DialogFactory;

public abstract class DefaultApplication extends BaseApplication
{
    @Override
    protected boolean isLoggingEnabled() {
        return false;
    }

    @Override
    protected DialogFactory getPopupHandler() { return new CommonPopupHandler(); }

    @Override
    protected String getErrorMessage(int code) {
        String msg = null;
        switch (code) {
            case 1:
                msg = getString(ResourceIds.StringIds.json_err_no_connection);
                break;
            case 2:
                msg = getString(ResourceIds.StringIds.json_err_no_connection);
                break;
            case 3:
                msg = getString(ResourceIds.StringIds.json_err_invalid_format);
                break;
        }
        return msg;
    }
}
