/*
 * Empty Application subclass that adds nothing to the platform's default application behaviour.
 */
package com.telrarex.argabus;

import android.app.Application;

public class ArgabusApplication extends Application {

}
