package com.sonyericsson.android.socialphonebook.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.sonyericsson.android.socialphonebook.R;
import com.sonyericsson.android.socialphonebook.SocialPhonebookActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CallButtonViewTest {

    @Test
    public void showsOnceHidesAtOnceAndPassesClicksToItsListener() {
        final SocialPhonebookActivity activity = Robolectric.buildActivity(
                SocialPhonebookActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        final CallButtonView callButton = (CallButtonView) activity.findViewById(R.id.call_button);
        final List<View> clicks = new ArrayList<View>();
        callButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                clicks.add(v);
            }
        });

        callButton.animateShow();
        callButton.animateShow();
        assertTrue(callButton.isVisible());
        assertEquals(View.VISIBLE, callButton.getVisibility());
        assertTrue(callButton.performClick());
        assertEquals(1, clicks.size());
        assertSame(callButton, clicks.get(0));

        callButton.hide();
        assertFalse(callButton.isVisible());
        assertEquals(View.GONE, callButton.getVisibility());
    }
}
