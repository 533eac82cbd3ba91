/*
 * Checks that binding a CustomCheckboxPreference lets its title wrap over more than one line. The
 * test inflates the preference's own layout, forces the title to a single line, binds through a
 * reflectively built PreferenceViewHolder, and then reads the title's maximum line count.
 */
package com.dorsavex.birdsongsringtones;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    @Test
    public void boundTitleMayWrapOverSeveralLines() throws Exception {
        // The preference theme overlay lets the support preference layout resolve its themed
        // attributes when inflated.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.support.v7.preference.R.style.PreferenceThemeOverlay);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context);
        preference.setTitle("A title long enough to need a second line on a narrow screen");
        View view = LayoutInflater.from(context).inflate(preference.getLayoutResource(), null);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        // Forced to one line first, so a max line count above one can only come from the bind.
        title.setSingleLine(true);

        // The holder's constructor is package-private: the preference screen's adapter makes it.
        Constructor<PreferenceViewHolder> constructor =
                PreferenceViewHolder.class.getDeclaredConstructor(View.class);
        constructor.setAccessible(true);
        preference.onBindViewHolder(constructor.newInstance(view));

        assertTrue(title.getMaxLines() > 1);
    }
}
