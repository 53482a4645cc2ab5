/*
 * Provides an empty AppCompatActivity subclass that ClawActivity builds on.
 */
package com.Nornetia.Android;

import androidx.appcompat.app.AppCompatActivity;

public class ClawActivityBase extends AppCompatActivity{};
