package com.prinevia.plugins.secured_web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import support.Dart;

/** Sharing to secure web: the URL reaches the Dart side's channel. */
@RunWith(RobolectricTestRunner.class)
public class SiteInsightActivityTest {

    /**
     * JUnit makes a new instance per test, so each test starts with its own empty list of calls.
     */
    private final List<MethodCall> calls = new Dart("com.prinevia.plugin/secured_web").received;

    private SiteInsightActivity open(Intent intent) {
        SiteInsightActivity activity = Robolectric.buildActivity(SiteInsightActivity.class, intent).create().get();
        // The channel call is posted to the main looper, so it must run before the calls are read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String sharedUrl() {
        assertEquals(1, calls.size());
        assertEquals("sharedSecuredWeb", calls.get(0).method);
        return (String) ((Map<?, ?>) calls.get(0).arguments).get("URL");
    }

    private static Intent share(String type, String text) {
        return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void sharedTextSendsItsUrl() {
        open(share("text/plain", "see Example.com now"));
        // Only the domain is taken from surrounding text, with its case kept.
        assertEquals("Example.com", sharedUrl());
    }

    @Test
    public void textStartingWithHttpGoesUnchanged() {
        open(share("text/plain", "https://Example.com/a b"));
        // Text that already starts with http is sent whole, spaces included.
        assertEquals("https://Example.com/a b", sharedUrl());
    }

    @Test
    public void viewSendsItsData() {
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/page")));
        assertEquals("https://example.com/page", sharedUrl());
    }

    @Test
    public void otherActionFinishesAndOtherTypeStaysOpenSendingNothing() {
        // An unhandled action finishes the activity, while a share of another type leaves it open.
        // Neither sends a call.
        assertTrue(open(new Intent(Intent.ACTION_EDIT)).isFinishing());
        assertFalse(open(share("image/png", "see example.com")).isFinishing());
        assertTrue(calls.isEmpty());
    }
}
