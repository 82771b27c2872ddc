/*
 * Stand-in for the AirBop push service's Application base class. Push messaging is not rebuilt
 * here: this is a plain Application.
 */
package com.mivovik.islamicringtonemp3offline;

import android.app.Application;

public class AirBopApplication extends Application {
}
