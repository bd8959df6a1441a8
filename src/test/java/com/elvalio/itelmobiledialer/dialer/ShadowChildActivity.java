package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.ActivityGroup;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's ShadowActivity answers getParent() from its own field, which an ActivityGroup's
 * embedded screen never sets: this answers with the group the screen was really started in.
 * A child's finish goes to its group's finishFromChild, as Android does it.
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

    @Implementation
    @Override
    protected void finish() {
        Activity parent = getParent();
        if (parent != null) {
            parent.finishFromChild(child);
        } else {
            super.finish();
        }
    }

    /** The group's own shadow: a ShadowChildActivity too, so that Activity's methods shadowed here reach the group. */
    @Implements(ActivityGroup.class)
    public static class Group extends ShadowChildActivity {
    }
}
