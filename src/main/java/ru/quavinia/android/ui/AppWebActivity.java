/*
 * The controller is created in onCreate, so the public field stays null until the activity has
 * been created; the runner and tests read it after setup.
 */
package ru.quavinia.android.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import ru.quavinia.android.repository.GooglePayInfoController;

/**
 * The app's screen. The web page's bridge reaches billing and location through payInfoController.
 */
public class AppWebActivity extends FragmentActivity {
    public GooglePayInfoController payInfoController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        payInfoController = new GooglePayInfoController(this);
    }
}
