/*
 * Plain AppCompatActivity subclass with no added behaviour.
 */
package com.prireria.ui.base;

import android.support.v7.app.AppCompatActivity;

public class BasicActivity extends AppCompatActivity {



}
