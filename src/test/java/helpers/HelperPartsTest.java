package helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.activity.result.contract.ActivityResultContracts;

import app.flow.EmitHolder;
import app.threat.bridge.ThreatPageResourcesBridge;
import app.util.ThrowableUtils;

import fileerrors.FileException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.flow.FlowCollector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import permissioncontract.RequestMultiplePermissions;

import suppression.SuppressionBridge;

@RunWith(RobolectricTestRunner.class)
public class HelperPartsTest {

    @Test
    public void emitHolderEmitsThroughTheCollector() {
        List<Object> emitted = new ArrayList<>();
        // The collector returns Unit without suspending, so the value is recorded synchronously
        // and done is never needed to resume.
        FlowCollector<Object> collector = (value, continuation) -> {
            emitted.add(value);
            return Unit.INSTANCE;
        };
        Continuation<Unit> done = new Continuation<Unit>() {
            @Override
            public CoroutineContext getContext() {
                return EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
            }
        };
        EmitHolder.INSTANCE.getEmitter().invoke(collector, "item", done);
        assertEquals(List.of("item"), emitted);
    }

    @Test
    public void suppressedExceptionsAreAdded() {
        Exception cause = new Exception("cause");
        // Both routes add to the same throwable, in call order, so the bridge's exception is
        // second.
        ThrowableUtils.addSuppressed(cause, new RuntimeException("one"));
        SuppressionBridge bridge = new SuppressionBridge();
        bridge.addSuppressed(cause, new RuntimeException("two"));
        assertEquals(2, cause.getSuppressed().length);
        assertEquals("two", cause.getSuppressed()[1].getMessage());
    }

    @Test
    public void fileExceptionMessageAndScaleValue() {
        // With no other file and no reason, the message is the path alone.
        assertEquals("a.txt", new FileException(new File("a.txt"), null, null).getMessage());
        // With both set, the message is "file -> other: reason".
        assertEquals("a.txt -> b.txt: busy", new FileException(new File("a.txt"), new File("b.txt"), "busy").getMessage());
        // 2.5 rounds up to 3; rounding half to even would give 2.
        assertEquals(3, ThreatPageResourcesBridge.scaleValue(2.5f));
    }

    @Test
    public void multiplePermissionsContract() {
        RequestMultiplePermissions contract = new RequestMultiplePermissions();
        String[] sms = {Manifest.permission.RECEIVE_SMS};
        // An empty request has an immediate empty result.
        assertEquals(Map.of(), contract.getSynchronousResult(RuntimeEnvironment.getApplication(), new String[0]).getValue());
        // When a permission is missing, the result is null, meaning the request has to be
        // launched.
        assertNull(contract.getSynchronousResult(RuntimeEnvironment.getApplication(), sms));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(sms);
        // Once every permission is granted, the result is immediate and maps each one to true.
        assertEquals(Map.of(sms[0], true), contract.getSynchronousResult(RuntimeEnvironment.getApplication(), sms).getValue());

        Intent request = RequestMultiplePermissions.Companion.createIntent(new String[]{"a", "b", "c"});
        assertArrayEquals(new String[]{"a", "b", "c"},
                request.getStringArrayExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSIONS));
        request.putExtra(ActivityResultContracts.RequestMultiplePermissions.EXTRA_PERMISSION_GRANT_RESULTS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // Three names but only two grant results: only the first two are paired and "c" is left
        // out.
        assertEquals(Map.of("a", true, "b", false), contract.parseResult(Activity.RESULT_OK, request));
        // A cancelled result gives an empty map whatever the extras hold.
        assertEquals(Map.of(), contract.parseResult(Activity.RESULT_CANCELED, request));
    }
}
