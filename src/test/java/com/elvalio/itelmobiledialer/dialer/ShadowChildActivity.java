package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ShadowActivity answers getParent() from its own field, which an ActivityGroup's
 * embedded screen never sets: this answers with the group the screen was really started in.
 */
@Implements(Activity.class)
public class ShadowChildActivity extends ShadowActivity {

    @RealObject
    private Activity child;

    @Implementation
    @Override
    protected Activity getParent() {
        Activity parent = super.getParent();
        return parent != null ? parent : (Activity) ReflectionHelpers.getField(child, "mParent");
    }
}
