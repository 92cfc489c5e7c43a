/*
 * Covers the upload API end to end against the local server that the base class starts and exposes
 * as server. The cases are saving a file with progress, updating by uid, fetching and deleting,
 * listing by kind with paging and counts, gathering tags, downloading as a bitmap or file, and the
 * image view. Each case starts calls whose callbacks record their answer and set a done flag, then
 * waits with await until the flags are set before asserting. The server's copy of the metadata is
 * read through server.uploads(). Cancelled requests are checked by idling for a fixed time and
 * then asserting that no callback ran.
 */
package com.vellator.built;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;

import com.vellator.built.utilities.BuiltConstant;
import com.vellator.built.view.BuiltImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J9 to J14 and J17: uploads, their lists, tags and downloads, and the image view, against the
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadTest extends StandInTest {

    /** A 1x1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    /** What a save answered, and the progress it reported. */
    static class Saved extends BuiltUploadCallback {
        /**
         * volatile, so a flag written by whichever thread runs the callback is seen by the await
         * condition.
         */
        volatile boolean done;
        BuiltError error;
        /**
         * Every reported percentage is kept in order, but the tests only check the last one.
         */
        List<Integer> progress = new ArrayList<Integer>();

        @Override
        public void onCompletion(BuiltConstant.BuiltResponseType type, BuiltError error) {
            this.error = error;
            done = true;
        }

        @Override
        public void onProgress(int val) {
            progress.add(val);
        }
    }

    static class Listed extends BuiltUploadsResultCallback {
        volatile boolean done;
        ArrayList<BuiltUpload> uploads;

        @Override
        public void onCompletion(BuiltConstant.BuiltResponseType type, ArrayList<BuiltUpload> list, BuiltError error) {
            uploads = list;
            done = true;
        }
    }

    /**
     * onAlways marks the end, so done is set after success and after failure alike, while bitmap
     * or error says which one it was.
     */
    static class Image extends BuiltImageDownloadCallback {
        volatile boolean done;
        Bitmap bitmap;
        BuiltError error;

        @Override
        public void onSuccess(Bitmap imageBitmap) {
            bitmap = imageBitmap;
        }

        @Override
        public void onError(BuiltError error) {
            this.error = error;
        }

        @Override
        public void onAlways() {
            done = true;
        }
    }

    static class Downloaded extends BuiltUploadDownloadCallback {
        volatile boolean done;
        File file;
        BuiltError error;

        @Override
        public void onCompletion(BuiltConstant.BuiltResponseType type, File file, BuiltError error) {
            this.file = file;
            this.error = error;
            done = true;
        }
    }

    /**
     * Each call makes a fresh temporary directory, so two saves can use the same file name without
     * overwriting each other. The path is returned because setFile takes a path string.
     */
    private static String file(String name, byte[] bytes) throws Exception {
        File file = new File(Files.createTempDirectory("up").toFile(), name);
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    /** Saves a new upload of the given file and tags, and waits for it. */
    private BuiltUpload saved(String name, byte[] bytes, String... tags) throws Exception {
        BuiltUpload upload = application.upload();
        upload.setFile(file(name, bytes));
        upload.setTags(tags);
        Saved answer = new Saved();
        upload.save(answer);
        await(() -> answer.done);
        // A failed save stops the calling test here, before it relies on the upload having a uid.
        assertNull(answer.error);
        return upload;
    }

    /**
     * downloadImage, downloadFile and the image view all take an activity. This one is created and
     * set up so that those calls accept it; a null activity is refused later in this file.
     */
    private static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void savesAFileWithProgressAndUpdatesItByUid() throws Exception {
        BuiltUpload upload = application.upload();
        upload.setFile(file("dot.png", PNG));
        upload.setTags(new String[] {"a", "b"});
        upload.setACL(BuiltACL.setAcl(new JSONObject().put("others", new JSONObject().put("read", true))));
        Saved answer = new Saved();
        upload.save(answer);
        await(() -> answer.done);

        assertNull(answer.error);
        // Only the final report is pinned, and it must be 100 once the save has completed.
        assertEquals(100, (int) answer.progress.get(answer.progress.size() - 1));
        // uploads() returns copies of the stored metadata in the order they were stored, so index
        // 0 is this upload.
        Map<String, Object> stored = server.uploads().get(0);
        assertEquals(upload.getUploadUid(), stored.get("uid"));
        assertEquals("image/png", upload.getContentType());
        assertEquals(List.of("a", "b"), stored.get("tags"));
        assertEquals(true, ((Map<?, ?>) ((Map<?, ?>) stored.get("ACL")).get("others")).get("read"));

        // The upload now has a uid, so this second save updates the stored upload instead of
        // adding one. The stored tags become a, b and c, so the update carries the earlier tags as
        // well as the new one.
        upload.setTags(new String[] {"c"});
        Saved update = new Saved();
        upload.save(update);
        await(() -> update.done);

        assertNull(update.error);
        assertEquals(1, server.uploads().size());
        assertEquals(List.of("a", "b", "c"), server.uploads().get(0).get("tags"));
    }

    @Test
    public void updateOfAnUnknownUploadGivesTheServerError() throws Exception {
        BuiltUpload upload = application.upload();
        // Setting a uid that was never saved turns the save into an update. The server's 404 and
        // its message come back unchanged in the BuiltError.
        upload.setUid("missing");
        upload.setFile(file("a.txt", "a".getBytes()));
        Saved answer = new Saved();
        upload.save(answer);
        await(() -> answer.done);

        assertEquals(404, answer.error.getErrorCode());
        assertEquals("Upload not found.", answer.error.getErrorMessage());
    }

    @Test
    public void fetchesAndDeletesOneUploadByUid() throws Exception {
        String uid = saved("note.txt", "hi".getBytes()).getUploadUid();
        // A fresh object that knows only the uid is filled in from the server by fetch, which is
        // how the file name and content type become readable.
        BuiltUpload upload = application.upload();
        upload.setUid(uid);
        Done fetched = new Done();
        upload.fetch(fetched);
        await(() -> fetched.done);

        assertNull(fetched.error);
        assertEquals("note.txt", upload.getFileName());
        assertEquals("text/plain", upload.getContentType());
        Done deleted = new Done();
        upload.destroy(deleted);
        await(() -> deleted.done);

        assertNull(deleted.error);
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void listsUploadsByKindWithPagingAndCount() throws Exception {
        saved("a.png", PNG);
        saved("b.mp4", new byte[] {1, 2});
        saved("c.txt", "c".getBytes());
        // Uploads are stored in the order a, b, c, so skip 1 and limit 1 give only b.mp4.
        // includeCount still reports the total of 3 through getCount.
        BuiltUpload all = application.upload().skip(1).limit(1).includeCount();
        Listed page = new Listed();
        all.fetchAll(page);
        Listed images = new Listed();
        application.upload().fetchImages(images);
        Listed videos = new Listed();
        application.upload().fetchVideos(videos);
        // With count, fetchVideos sets the number of matching uploads on the object, which is 1
        // here, and the test does not read the list.
        BuiltUpload counted = application.upload().count();
        Listed count = new Listed();
        counted.fetchVideos(count);
        // The four requests run at the same time, and a single await waits for all of them.
        await(() -> page.done && images.done && videos.done && count.done);

        assertEquals("b.mp4", page.uploads.get(0).getFileName());
        assertEquals(1, page.uploads.size());
        assertEquals(3, all.getCount());
        assertEquals("a.png", images.uploads.get(0).getFileName());
        assertEquals(1, images.uploads.size());
        assertEquals("video/mp4", videos.uploads.get(0).getContentType());
        assertEquals(1, videos.uploads.size());
        assertEquals(1, counted.getCount());
    }

    @Test
    public void fetchesTheTagsOfTheStoredUploads() throws Exception {
        saved("a.txt", "a".getBytes(), "red", "blue");
        saved("b.txt", "b".getBytes(), "red", "green");
        String[][] tags = new String[1][];
        application.upload().fetchAllTags(new BuiltTagsCallback() {
            @Override
            public void onCompletion(BuiltConstant.BuiltResponseType type, String[] list, BuiltError error) {
                tags[0] = list;
            }
        });
        await(() -> tags[0] != null);

        // The tags of both uploads are merged without duplicates and sorted, so red appears once
        // even though both uploads carry it.
        assertArrayEquals(new String[] {"blue", "green", "red"}, tags[0]);
    }

    @Test
    public void downloadsAnUploadAsImageAndAsFile() throws Exception {
        BuiltUpload upload = saved("dot.png", PNG);
        Activity activity = activity();
        Image image = new Image();
        upload.downloadImage(activity, image);
        await(() -> image.done); // one at a time: both go through AQuery's file cache of the same URL
        Downloaded file = new Downloaded();
        upload.downloadFile(activity, file);
        await(() -> file.done);

        // The decoded bitmap is one pixel wide, and the downloaded file has exactly the uploaded
        // bytes.
        assertEquals(1, image.bitmap.getWidth());
        assertArrayEquals(PNG, Files.readAllBytes(file.file.toPath()));
    }

    @Test
    public void imageViewShowsAnUploadOrAUrl() throws Exception {
        BuiltUpload upload = saved("dot.png", PNG);
        Activity activity = activity();
        BuiltImageView[] views = {new BuiltImageView(activity), new BuiltImageView(activity), new BuiltImageView(activity)};
        Image[] images = {new Image(), new Image(), new Image()};
        // There are three ways to feed the view: from an upload, from its URL, and from the upload
        // as a file. Each must both call back with a bitmap and set the view's drawable.
        views[0].setBuiltUpload(activity, upload, images[0]);
        views[1].setUrl(activity, upload.getUploadUrl(), images[1]);
        views[2].setBuiltFile(activity, upload, images[2]);
        await(() -> images[0].done && images[1].done && images[2].done);

        for (int i = 0; i < 3; i++) {
            assertNotNull(images[i].bitmap);
            assertNotNull(views[i].getDrawable());
        }
    }

    @Test
    public void imageViewCancelledWhileIdleShowsTheNextImage() throws Exception {
        BuiltUpload upload = saved("dot.png", PNG);
        Activity activity = activity();
        BuiltImageView view = new BuiltImageView(activity);
        // Nothing has been loaded yet, so there is no cached image. Cancelling with no request
        // running must not stop the next setUrl from loading.
        assertNull(view.getCachedImage());
        view.cancelRequest();
        Image image = new Image();
        view.setUrl(activity, upload.getUploadUrl(), image);
        await(() -> image.done);

        assertNotNull(image.bitmap);
    }

    @Test
    public void cancelledFetchesAndDownloadsCallNothingBack() throws Exception {
        BuiltUpload stored = saved("dot.png", PNG);
        Activity activity = activity();
        Done fetched = new Done();
        stored.fetch(fetched);
        Image image = new Image();
        stored.downloadImage(activity, image);
        // One cancelRequest on the upload covers both the pending fetch and the image download,
        // and the view's cancel covers its own load.
        stored.cancelRequest();
        BuiltImageView view = new BuiltImageView(activity);
        Image shown = new Image();
        view.setUrl(activity, stored.getUploadUrl(), shown);
        view.cancelRequest();
        // A fixed wait gives any late callback the chance to arrive, so the assertion can show
        // that none of them ran.
        idleFor(1500);

        assertFalse(fetched.done || image.done || shown.done);
    }

    @Test
    public void cancelledNewUploadCallsNothingBackAndStoresNothing() throws Exception {
        // The file is a pipe, so the upload waits for it while its request is open.
        String pipe = new File(Files.createTempDirectory("up").toFile(), "pipe.bin").getPath();
        // This relies on the mkfifo command. Opening a pipe blocks until the other end is opened
        // too, so once the writer thread's open returns, the upload has opened the file and is
        // waiting on it with its request started.
        new ProcessBuilder("mkfifo", pipe).start().waitFor();
        BuiltUpload upload = application.upload();
        upload.setFile(pipe);
        Saved saving = new Saved();
        upload.save(saving);
        FileOutputStream[] writer = new FileOutputStream[1];
        new Thread(() -> {
            try {
                writer[0] = new FileOutputStream(pipe);
            } catch (Exception ignored) {
            }
        }).start();
        await(() -> writer[0] != null);
        upload.cancelRequest();
        // Closing the writer ends the pipe's data, so the upload's read returns instead of
        // blocking after the cancel.
        writer[0].close();
        idleFor(1000);

        assertFalse(saving.done);
        // Neither a completion call nor a stored upload shows that the cancel stopped the request
        // before the server kept anything.
        assertTrue(server.uploads().isEmpty());
    }

    @Test
    public void refusesAMissingFileAMissingUidAndAMissingActivity() throws Exception {
        BuiltUpload upload = application.upload();
        upload.setFile("/no/such/file.png");
        Saved saving = new Saved();
        upload.save(saving);
        Done fetched = new Done();
        upload.fetch(fetched);
        Image image = new Image();
        // The assertions follow with no await, so each of these refusals calls back before the
        // call returns, without any request being made.
        upload.downloadImage(null, image);
        Image shown = new Image();
        new BuiltImageView(RuntimeEnvironment.getApplication()).setUrl(null, "http://127.0.0.1/x.png", shown);

        // No ACL was set, so getACL gives null.
        assertNull(upload.getACL());
        assertEquals("File path is invalid.", saving.error.getErrorMessage());
        assertEquals("Set media file upload uid first.", fetched.error.getErrorMessage());
        assertEquals("Activity instance can not be null.", image.error.getErrorMessage());
        assertEquals("Activity instance can not be null.", shown.error.getErrorMessage());
    }
}
