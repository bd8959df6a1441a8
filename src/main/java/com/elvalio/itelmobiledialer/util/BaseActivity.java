package com.elvalio.itelmobiledialer.util;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens (sign-up and settings), so they share the support action bar.
 */
public class BaseActivity extends AppCompatActivity {
}
