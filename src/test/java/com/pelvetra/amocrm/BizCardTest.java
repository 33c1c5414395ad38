/*
 * Tests of the business card scan flow, run under Robolectric. The camera2 path is driven end to
 * end by shadows: one posts a frame for each capture, the other hands a prepared JPEG to the image
 * reader, so the test can check the file the screen saves. The old camera API path is reached by
 * pretending a KitKat device while the activity is built; it is used to check that the camera is
 * released on pause and that an unopenable camera is handled. Other tests check how the vCard text
 * becomes a contact and company, and which screens the scan result opens. The static sPicture
 * links the capture test to ShadowCardImage, so it must be set before the capture button is
 * pressed.
 */
package com.pelvetra.amocrm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.callConstructor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.widget.FrameLayout;

import com.pelvetra.amocrm.custom_views.CameraPreview;
import com.pelvetra.amocrm.model.AmoAccount;
import com.pelvetra.amocrm.model.AmoContact;
import com.pelvetra.amocrm.model.AmoCustomField;
import com.pelvetra.amocrm.model.AmoCustomFieldValue;
import com.pelvetra.amocrm.model.helper.DbHelper;
import com.pelvetra.amocrm.ui.activities.BisCardScanActivity;
import com.pelvetra.amocrm.ui.activities.LeadDetailActivity;
import com.pelvetra.amocrm.ui.activities.LeadsListActivity;
import com.pelvetra.amocrm.ui.activities.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BizCardTest {
    /** The camera HAL's format of JPEG pictures. */
    private static final int HAL_PIXEL_FORMAT_BLOB = 0x21;
    /**
     * vCard used by two tests. TITLE, TEL, EMAIL and URL should land in contact fields 9 to 12
     * from cardBecomesContactWithItsFields, ADR in company field 13, and ORG should become the
     * linked company.
     */
    private static final String CARD = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:John Smith\r\nN:Smith;John;;;\r\nORG:Globex\r\n"
            + "TITLE:Sales manager\r\nTEL;TYPE=WORK:+1 555 0111\r\nTEL;TYPE=CELL:+1 555 0112\r\n"
            + "EMAIL;TYPE=INTERNET:john@globex.test\r\nEMAIL;TYPE=INTERNET:sales@globex.test\r\n"
            + "ADR;TYPE=WORK;LABEL=\"1 Main St, Springfield\":;;1 Main St;Springfield;;;\r\n"
            + "URL:http://globex.test\r\nEND:VCARD\r\n";
    /**
     * JPEG bytes filled by pictureIsCroppedAndSaved and read by ShadowCardImage. It is static
     * because Robolectric creates shadow instances itself, so the test has no other handle through
     * which to pass them.
     */
    private static byte[] sPicture;

    /** The camera's still capture (Robolectric's camera takes none): each target of the request receives a frame. */
    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class ShadowCardCapture extends ShadowCameraCaptureSessionImpl {
        /**
         * Each target surface of the request gets one empty frame, so the image reader reports an
         * image available. The returned 1 stands as the capture's sequence id.
         */
        @Implementation
        protected int capture(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (Surface surface : request.getTargets()) {
                // Locking and posting the canvas queues the frame. Its pixel content is never
                // read, because the plane that ShadowCardImage builds carries the picture instead.
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
            return 1;
        }
    }

    /** A frame of the JPEG image reader: its one plane holds the picture's bytes. */
    @Implements(className = "android.media.ImageReader$SurfaceImage", isInAndroidSdk = false)
    public static class ShadowCardImage extends ShadowImageReader.ShadowSurfaceImage {
        /**
         * The real SurfaceImage this shadow belongs to. It is passed as the enclosing instance
         * when the inner plane class is constructed.
         */
        @RealObject
        Object image;

        /**
         * Replaces the native plane setup with a one-element SurfacePlane array built by
         * reflection. The plane is constructed with the image, two zero ints and a buffer wrapping
         * sPicture, so a reader of plane 0 gets the whole JPEG as the captured still.
         */
        @Implementation
        protected Object nativeCreatePlanes(int numPlanes, int format, long usage) throws Exception {
            Class<?> plane = Class.forName("android.media.ImageReader$SurfaceImage$SurfacePlane");
            Object planes = Array.newInstance(plane, 1);
            Array.set(planes, 0, callConstructor(plane, ClassParameter.from(image.getClass(), image),
                    ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0),
                    ClassParameter.from(ByteBuffer.class, ByteBuffer.wrap(sPicture))));
            return planes;
        }
    }

    /**
     * Builds a 1600x900 landscape JPEG with a 500-column red band centred at x=800. After rotating
     * to portrait the picture is 900 wide and 1600 tall. The expected crop keeps only the band's
     * 500 rows, giving 900x500, so all four corners must be red.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    // real bitmaps, with the image reader whose surface takes the frames that the capture above draws
    @Config(shadows = {ShadowCardCapture.class, ShadowCardImage.class, ShadowImageReader.class})
    public void pictureIsCroppedAndSaved() throws Exception {
        // the camera's landscape picture: the card (red) fills the columns 550..1049, the rest is blue
        Bitmap picture = Bitmap.createBitmap(1600, 900, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.BLUE);
        int[] card = new int[500 * 900];
        Arrays.fill(card, Color.RED);
        // Source stride is 500 and the band is written at x=550, y=0, with size 500x900. This
        // covers columns 550 to 1049, so 550 blue columns remain on each side.
        picture.setPixels(card, 0, 500, 550, 0, 500, 900);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Quality 95 keeps JPEG colour drift small enough for the red/blue thresholds checked at
        // the end.
        picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
        sPicture = jpeg.toByteArray();
        // one back camera that takes such pictures
        CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
        // JPEG stills are offered at 1600x900, the size of the prepared picture. A 1280x720 output
        // with no format given is added beside it.
        shadowOf(back).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(HAL_PIXEL_FORMAT_BLOB, new Size(1600, 900)).addOutputSize(new Size(1280, 720)).build());
        // Registered as camera id "0", this is the only camera the CameraManager shadow knows.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", back);

        // Only create and start run at this point. Resume waits until the preview below has its
        // surface texture.
        ActivityController<BisCardScanActivity> controller = Robolectric.buildActivity(BisCardScanActivity.class).create().start();
        BisCardScanActivity activity = controller.get();
        // a TextureView gets no hardware layer under Robolectric: its surface texture is given by hand
        TextureView preview = (TextureView) ((FrameLayout) activity.findViewById(R.id.sv_camera)).getChildAt(0);
        preview.setSurfaceTexture(new SurfaceTexture(false));
        controller.resume().visible();
        // Runs the camera open and session callbacks posted to the main and camera loopers, so the
        // session exists before the button is pressed.
        idleAll();
        activity.findViewById(R.id.btn_take_picture).performClick();
        // The frame, the image and the file save pass through several loopers, so idling is
        // repeated until the activity finishes. The cap of 10 rounds keeps a stalled capture from
        // looping forever; the asserts below then fail.
        for (int i = 0; i < 10 && !activity.isFinishing(); i++) {
            idleAll();
        }

        assertTrue(activity.isFinishing());
        // A successful scan ends with RESULT_OK for the calling screen.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // the saved picture is closed, turned upright and cut to the card's band in the middle
        File path = activity.getFileStreamPath(BisCardScanActivity.FILE_NAME);
        // Each entry in /proc/self/fd is an open descriptor of this process. If one resolves to
        // the saved file, the output stream was never closed.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertNotEquals("left open", path.getCanonicalPath(), fd.getCanonicalPath());
        }
        byte[] file = Files.readAllBytes(path.toPath());
        Bitmap saved = BitmapFactory.decodeByteArray(file, 0, file.length);
        assertEquals(900, saved.getWidth());
        assertEquals(500, saved.getHeight());
        // The four corners of the 900x500 result: any blue from outside the band would show here.
        for (int[] p : new int[][]{{0, 0}, {899, 0}, {0, 499}, {899, 499}}) {
            int color = saved.getPixel(p[0], p[1]);
            // The hex colour becomes the failure message. The thresholds allow for JPEG rounding
            // rather than requiring pure red.
            assertTrue(Integer.toHexString(color), Color.red(color) > 200 && Color.blue(color) < 60);
        }
    }

    /** The old camera's preview has a surface (Robolectric's holder gives none). */
    @Implements(SurfaceView.class)
    public static class ShadowPreviewSurface extends ShadowSurfaceView {
        /**
         * Each getSurface call returns a new Surface, so the old camera's preview always has
         * something to attach to.
         */
        private final SurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return new Surface();
            }
        };

        @Implementation
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    /**
     * Uses the old camera API with one camera (id 0). Pausing must release the camera. Resuming
     * must open it again with exactly one preview in the frame, not a second one added beside the
     * first.
     */
    @Test
    @Config(shadows = ShadowPreviewSurface.class)
    public void oldCameraIsFreedWhileTheScreenIsAway() {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ActivityController<BisCardScanActivity> controller = oldCameraScreen().setup();
        FrameLayout preview = (FrameLayout) controller.get().findViewById(R.id.sv_camera);
        // The camera held by the current preview. After resume, a new preview child is read again,
        // since the camera instance is compared through whichever preview is shown.
        Camera camera = ((CameraPreview) preview.getChildAt(0)).mCamera;
        controller.pause();
        assertTrue(shadowOf(camera).isReleased());
        // back in front: the camera is open again, shown by one preview
        controller.resume();
        assertEquals(1, preview.getChildCount());
        assertFalse(shadowOf(((CameraPreview) preview.getChildAt(0)).mCamera).isReleased());
    }

    /** The old camera API while another app holds the camera. */
    @Implements(Camera.class)
    public static class ShadowBusyCamera extends ShadowCamera {
        @Implementation
        protected static Camera open() {
            // Every open attempt fails the way a camera held by another app does.
            throw new RuntimeException("Fail to connect to camera service");
        }
    }

    @Test
    @Config(shadows = ShadowBusyCamera.class)
    public void captureWhileTheOldCameraIsBusyDoesNothing() {
        // With the old camera unavailable, pressing capture must neither crash nor finish the
        // screen.
        BisCardScanActivity activity = oldCameraScreen().setup().get();
        activity.findViewById(R.id.btn_take_picture).performClick();
        assertFalse(activity.isFinishing());
    }

    /**
     * Defines the account's custom fields (ids 9 to 13), creates a contact from CARD and reloads
     * it from the database. Each vCard value should go to the field matching its code. Site has no
     * code and still receives the URL. ORG becomes a linked company whose address field gets the
     * ADR label.
     */
    @Test
    public void cardBecomesContactWithItsFields() throws Exception {
        TestSupport.server();
        AmoAccount account = TestSupport.signInAndSync();
        // the account's fields as the server sends them; one of the user's own ("Site") has no code
        account.populateCustomFields(new JSONObject()
                .put("contacts", new JSONArray()
                        .put(field(12, "Site", AmoCustomField.TYPE_URL, null))
                        .put(field(9, "Position", AmoCustomField.TYPE_TEXT, "POSITION"))
                        .put(field(10, "Phone", AmoCustomField.TYPE_PREDEFINED, "PHONE").put("enums", new JSONObject().put("201", "WORK")))
                        .put(field(11, "Email", AmoCustomField.TYPE_PREDEFINED, "EMAIL").put("enums", new JSONObject().put("211", "WORK"))))
                .put("companies", new JSONArray().put(field(13, "Address", AmoCustomField.TYPE_TEXTAREA, "ADDRESS"))));

        AmoContact contact = new AmoContact(RuntimeEnvironment.getApplication());
        contact.createAndSaveContact(CARD);

        AmoContact saved = DbHelper.getInstance().getContact().get(contact._id);
        assertEquals("John Smith", saved.name);
        // Both phones and both e-mails are kept as separate values of fields 10 and 11, in the
        // order getCustomFields returns them.
        assertEquals("[10 +1 555 0111, 10 +1 555 0112, 11 john@globex.test, 11 sales@globex.test, 12 http://globex.test, 9 Sales manager]",
                values(saved));
        AmoContact company = saved.getCompany();
        assertEquals("Globex", company.name);
        assertEquals(AmoContact.TYPE_COMPANY, company.type);
        assertEquals("[13 1 Main St, Springfield]", values(company));
    }

    @Test
    public void scanResultOpensLeadScreenForNewContact() throws Exception {
        TestSupport.server();
        TestSupport.signInAndSync();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        // With the camera feature reported, a shake on the main screen must start the scan screen.
        MainActivity main = (MainActivity) Start.launch(new Intent(app, MainActivity.class));
        main.hearShake();
        assertEquals(BisCardScanActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        LeadsListActivity leads = (LeadsListActivity) Start.launch(new Intent(app, LeadsListActivity.class));
        // Menu item 6 is the scan entry of the leads list.
        shadowOf(leads).clickMenuItem(6); // "scan business card"
        ShadowActivity.IntentForResult scan = shadowOf(leads).getNextStartedActivityForResult();
        assertEquals(BisCardScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner's output file is written here, because the scan screen itself is never run
        // in this test.
        try (FileOutputStream out = app.openFileOutput(BisCardScanActivity.FILE_NAME, Context.MODE_PRIVATE)) {
            out.write(new byte[]{1, 2, 3});
        }
        // Drains every activity start recorded so far, so the next started activity read below
        // comes from the result alone.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // the scanner starts are passed over: only what the result starts counts below
        }
        shadowOf(leads).receiveResult(scan.intent, Activity.RESULT_OK, null);
        // the picture goes to the OCR client; the card it gives back opens the lead screen
        Intent lead = Start.awaitNextActivity(10000);
        assertEquals(LeadDetailActivity.class.getName(), lead.getComponent().getClassName());
        assertTrue(lead.getBooleanExtra(Constants.FROM_BIZ_CARD, false));

        // a card the OCR read: a new contact and company, and a new lead for them
        try (FileOutputStream out = app.openFileOutput(MainActivity.RESULT_TXT, Context.MODE_PRIVATE)) {
            out.write(CARD.getBytes("UTF-8"));
        }
        // With CARD saved as the recognised text, this opens the lead screen on a new, unsaved
        // lead (_id 0). The lead already holds the parsed contact and its company.
        MainActivity.openRecognizedContact(leads, true);
        LeadDetailActivity screen = (LeadDetailActivity) Start.launch(Start.awaitNextActivity(10000));
        assertEquals(0, screen.getLead()._id);
        assertEquals(1, screen.getLead().getContacts().size());
        assertEquals("John Smith", screen.getLead().getContacts().get(0).name);
        assertEquals("Globex", screen.getLead().getCompany().name);
    }

    /**
     * Builds a field in the server's JSON shape. org.json's put with a null value removes the key,
     * so a null code leaves the field without a "code" entry.
     */
    private static JSONObject field(int id, String name, int type, String code) throws Exception {
        return new JSONObject().put("id", id).put("name", name).put("type_id", type).put("code", code)
                .put("multiple", "N").put("disabled", "0");
    }

    /**
     * Renders each value as "fieldId value", joined by List.toString. For example, the title gives
     * "[9 Sales manager]".
     */
    private static String values(AmoContact contact) {
        List<String> values = new ArrayList<>();
        for (AmoCustomFieldValue value : contact.getCustomFields()) {
            values.add(value.custom_field_id + " " + value.value);
        }
        return values.toString();
    }

    /** The scan screen as a device before Lollipop builds it: with the old camera API. */
    private static ActivityController<BisCardScanActivity> oldCameraScreen() {
        // SDK_INT reads as KITKAT only while buildActivity constructs the activity, and it is
        // restored in finally even if construction throws. The camera API choice must therefore be
        // taken at construction; later lifecycle calls such as setup see the real SDK.
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.KITKAT);
        try {
            return Robolectric.buildActivity(BisCardScanActivity.class);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /** Runs what is due on the main looper and the camera's thread. */
    private static void idleAll() {
        // Idles each looper Robolectric knows about, skipping those whose thread has ended. The
        // camera thread's queue runs alongside the main one.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}
