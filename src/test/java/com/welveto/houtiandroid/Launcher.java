/*
 * Prints the URL that MainActivity's WebView loaded during create, read before start and resume so
 * that a later load cannot replace it. Nothing is asserted, so the test fails only if a step
 * throws.
 */
package com.welveto.houtiandroid;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The start: Robolectric creates MyApplication from the manifest, then creates, starts and resumes MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        WebView webView = controller.get().findViewById(R.id.webView);
        System.out.println("WebView loads " + shadowOf(webView).getLastLoadedUrl());
        controller.start().resume();
    }
}
