package com.telravio.directcontrol.alrovan.activity;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.databinding.CredentialDetailBinding;

/**
 * The vault's new-item form (AlroVanListFragment's add button) shows the fields of the chosen
 * item type: password fields for a password, the note for a secure note.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureItemCreateActivityTest {

    private static CredentialDetailBinding open(String type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecureItemCreateActivity.class)
                .putExtra("itemType", type);
        SecureItemCreateActivity activity =
                Robolectric.buildActivity(SecureItemCreateActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        return DataBindingUtil.findBinding(content.getChildAt(0));
    }

    @Test
    public void formFollowsTheItemType() {
        CredentialDetailBinding password = open("Password");
        assertEquals(View.VISIBLE, password.addressInput.getVisibility());
        assertEquals(View.GONE, password.emailInput.getVisibility());

        CredentialDetailBinding note = open("SecureNote");
        assertEquals(View.GONE, note.addressInput.getVisibility());
        assertEquals(View.VISIBLE, note.emailInput.getVisibility());
    }
}
