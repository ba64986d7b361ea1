package com.sdk.imp.internal;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

/**
 * The caller's context for a click. Activities started through it get a new task when the
 * caller is not an Activity.
 */
public final class ClickContext extends ContextWrapper {

    public ClickContext(Context base) {
        super(base);
    }

    @Override
    public void startActivity(Intent intent) {
        if (!(getBaseContext() instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        super.startActivity(intent);
    }
}
