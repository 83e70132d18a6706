/*
 * Drives the sticker editor and its helpers end to end under Robolectric with native graphics.
 * Each test adds pack "p" through pack(), writes the working image custom.png with save(), and
 * opens CreateActivity with editor(). It then picks a tool by its list position with tool(), and
 * press() closes the tool before the test reads custom.png back. Pixels are compared with near()'s
 * tolerance. The @Before step empties the saved packs so tests don't see each other's data.
 * awayAndBack uses the controller stored by the latest editor() call, so it must come after one.
 */
package com.talvalia.stickerstoreindia

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.opengl.GLSurfaceView
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.getCustomView
import com.afollestad.materialdialogs.list.getRecyclerView
import com.mukesh.imageproccessing.OnProcessingCompletionListener
import com.mukesh.imageproccessing.PhotoFilter
import com.mukesh.imageproccessing.filters.*
import com.talvalia.stickerstoreindia.WhatsAppCode.Sticker
import com.talvalia.stickerstoreindia.WhatsAppCode.StickerPack
import com.talvalia.stickerstoreindia.activities.CreateActivity
import com.talvalia.stickerstoreindia.activities.SavedStickerDetailActivity
import com.talvalia.stickerstoreindia.fragments.AddEmojiFragment
import com.talvalia.stickerstoreindia.fragments.AddTextFragment
import com.talvalia.stickerstoreindia.fragments.CropByFinger
import com.talvalia.stickerstoreindia.fragments.CropFragment
import com.talvalia.stickerstoreindia.fragments.FilterFragment
import com.talvalia.stickerstoreindia.stickerOperations.addStickerPack
import com.talvalia.stickerstoreindia.stickerOperations.addWhiteStrokeToBitmap
import com.talvalia.stickerstoreindia.stickerOperations.convertBitmapToWebP
import com.talvalia.stickerstoreindia.stickerOperations.convertTrayBitmapToWebP
import com.talvalia.stickerstoreindia.stickerOperations.getStickerPackById
import com.xiaopo.flying.sticker.TextSticker
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import org.robolectric.util.reflector.Static
import java.io.File
import kotlin.math.abs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The editor's working image; tests write it before opening the editor and read it after each
     * tool to see what the tool produced.
     */
    private val custom = File(app.filesDir, "temp_files/custom.png")
    private val red = Paint().apply { color = Color.RED }

    @Before
    fun clear() { prefs.allStickerPacks = ArrayList() }

    /**
     * Adds pack "p", whose tray name defaults to empty; each vararg becomes a sticker file name
     * with an empty emoji list. newStickerFromPackScreen relies on the empty tray to see
     * custom_tray.png made, while savedStickerIsSquaredAndStroked passes "tray.png" to see it
     * kept.
     */
    private fun pack(tray: String = "", vararg stickers: String) = addStickerPack(StickerPack("p", "Pack", "me", tray, "", "", "", "")
        .apply { this.stickers = ArrayList(stickers.map { Sticker(it, ArrayList()) }) })

    /**
     * Starts from a transparent ARGB_8888 bitmap and runs draw on a canvas over it, so anything
     * left undrawn has alpha 0.
     */
    private fun image(w: Int, h: Int, draw: Canvas.() -> Unit = {}) =
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { Canvas(it).draw() }

    /**
     * Creates the parent folders first, then compresses at quality 100: PNG by default,
     * WEBP_LOSSLESS when a test writes a sticker file.
     */
    private fun save(b: Bitmap, f: File = custom, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG) =
        f.apply { parentFile!!.mkdirs() }.outputStream().use { b.compress(format, 100, it) }

    /**
     * The !! makes a missing or undecodable file fail the test right here.
     */
    private fun read(f: File = custom) = BitmapFactory.decodeFile(f.path)!!

    /**
     * Every channel, alpha included, must lie within 11 of the expected value, which absorbs
     * scaling and rounding; Color.rgb(250, 5, 0) counts as near 255, 0, 0, while a red of 240 does
     * not.
     */
    private fun near(c: Int, r: Int, g: Int, b: Int, a: Int = 255) =
        abs(Color.red(c) - r) < 12 && abs(Color.green(c) - g) < 12 && abs(Color.blue(c) - b) < 12 && abs(Color.alpha(c) - a) < 12

    /**
     * Opens the pack screen for pack "p" with the identifier extra it reads, and runs it through
     * setup.
     */
    private fun detail(): ActivityController<SavedStickerDetailActivity> = Robolectric.buildActivity(SavedStickerDetailActivity::class.java,
        Intent(app, SavedStickerDetailActivity::class.java).putExtra("identifier", "p")).setup()

    private lateinit var controller: ActivityController<CreateActivity>

    /**
     * Stores the controller for awayAndBack. The default intent targets pack "p"; tests that start
     * from the pack screen pass the intent it fired instead.
     */
    private fun editor(intent: Intent = Intent(app, CreateActivity::class.java).putExtra("identifier", "p")) =
        Robolectric.buildActivity(CreateActivity::class.java, intent).setup().also { controller = it }.get()

    /** The user leaves the app and comes back; the editor's window is laid out again. */
    private fun awayAndBack(a: CreateActivity) {
        // Takes the same lifecycle path as a trip out of the app, so tool state must survive pause
        // through resume.
        controller.pause().stop().restart().start().resume()
        // Asks for a fresh layout pass; the next line gives idleUntil the condition that no layout
        // is still pending.
        a.window.decorView.requestLayout()
        idleUntil { !a.window.decorView.isLayoutRequested }
    }

    private fun click(list: RecyclerView, pos: Int) {
        // Scrolling first makes the list bind a holder for pos even when it lies off screen; the
        // holder is looked up only once idleUntil sees it exists.
        list.scrollToPosition(pos)
        idleUntil { list.findViewHolderForAdapterPosition(pos) != null }
        list.findViewHolderForAdapterPosition(pos)!!.itemView.performClick()
        idleUntil { true }
    }

    /**
     * Positions used here: 0 change image, 1 crop, 2 finger crop, 3 add text, 4 add emoji, 5
     * filter. The cast fails if bitmapFrame holds another fragment type.
     */
    private inline fun <reified T : Fragment> tool(a: CreateActivity, pos: Int): T {
        click(a.findViewById(R.id.recyclerView), pos)
        return a.supportFragmentManager.findFragmentById(R.id.bitmapFrame) as T
    }

    /**
     * Waits for viewWidth > 0 so the crop view is measured before traces compute points from its
     * width and height.
     */
    private fun fingerCrop(a: CreateActivity) = tool<CropByFinger>(a, 2).also { f -> idleUntil { f.viewWidth > 0 } }

    /**
     * id selects Done or Cancel. Either way the tool must leave bitmapFrame, the preview must be
     * visible, and its drawable must be as wide as custom.png, so every call also checks that the
     * preview shows the saved file.
     */
    private fun press(a: CreateActivity, f: Fragment, id: Int = R.id.doneButton) {
        f.requireView().findViewById<Button>(id).performClick()
        idleUntil { a.supportFragmentManager.findFragmentById(R.id.bitmapFrame) == null }
        val preview = a.findViewById<ImageView>(R.id.bitmapImage)
        assertEquals(View.VISIBLE, preview.visibility)
        assertEquals(read().width, preview.drawable.intrinsicWidth)
    }

    @Implements(MediaStore.Images.Media::class)
    class RealMedia {
        @ForType(MediaStore.Images.Media::class)
        interface Real { @Static @Direct fun getBitmap(cr: ContentResolver, uri: Uri): Bitmap }

        companion object {
            @JvmStatic @Implementation
            fun getBitmap(cr: ContentResolver, uri: Uri): Bitmap = reflector(Real::class.java).getBitmap(cr, uri)
        }
    }

    /**
     * Down time, event time and meta state are all 0; returns whether the view consumed the event.
     */
    private fun touch(v: View, action: Int, x: Float, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))

    /**
     * p holds x, y pairs: the first is the down point, the rest are moves, and the last pair is
     * reused for the up.
     */
    private fun trace(v: View, vararg p: Float) {
        touch(v, MotionEvent.ACTION_DOWN, p[0], p[1])
        for (i in 2 until p.size step 2) touch(v, MotionEvent.ACTION_MOVE, p[i], p[i + 1])
        // Every event carries time 0; the 150 ms pause keeps a traced stroke apart from the
        // instant down-up taps that cropByFinger uses to reset the drawing.
        Thread.sleep(150)
        touch(v, MotionEvent.ACTION_UP, p[p.size - 2], p[p.size - 1])
    }

    /** "Create Sticker from Scratch" opens a blank editor; Done appends the sticker, makes the tray, goes back, and the pack screen lists it. */
    @Test
    fun newStickerFromPackScreen() {
        pack()
        // This red custom.png is replaced: the checks below find a blank image 512 wide.
        save(image(200, 100) { drawColor(Color.RED) })
        val dc = detail()
        val grid = dc.get().findViewById<RecyclerView>(R.id.recyclerView)
        click(grid, 0)
        // Grid position 0 opens a list dialog; its item 1 is the scratch entry.
        click((ShadowDialog.getLatestDialog() as MaterialDialog).getRecyclerView(), 1)
        val a = editor(shadowOf(dc.get()).nextStartedActivity)
        val start = read()
        assertEquals(512, start.width)
        assertEquals(0, Color.alpha(start.getPixel(256, 256)))
        a.findViewById<View>(R.id.finalDone).performClick()
        idleUntil { a.isFinishing }
        val p = getStickerPackById("p")!!
        val name = p.stickers.single().imageFileName
        // Any run of digits may follow custom_; the name doubles as the failure message.
        assertTrue(name, name.matches(Regex("custom_\\d+\\.webp")))
        assertEquals(512, read(File(app.filesDir, "p/$name")).height)
        // The pack was added with an empty tray, so Done made custom_tray.png at 96 wide.
        assertEquals("custom_tray.png", p.trayImageFile)
        assertEquals(96, read(File(app.filesDir, "p/custom_tray.png")).width)
        // Pausing and resuming the pack screen makes it show the new sticker; the grid then holds
        // two items.
        dc.pause().resume()
        assertEquals(2, grid.adapter!!.itemCount)
    }

    /** The editor starts from custom.png; Done squares it, adds the white stroke, writes a 512x512 WebP and keeps the pack's tray. */
    @Test
    fun savedStickerIsSquaredAndStroked() {
        pack("tray.png")
        // A 50x50 red square centred in a transparent 200x100 image.
        save(image(200, 100) { drawRect(75f, 25f, 125f, 75f, red) })
        val a = editor()
        assertEquals(200, ((a.findViewById<ImageView>(R.id.bitmapImage).drawable) as BitmapDrawable).bitmap.width)
        a.findViewById<View>(R.id.finalDone).performClick()
        idleUntil { a.isFinishing }
        val p = getStickerPackById("p")!!
        val s = read(File(app.filesDir, "p/" + p.stickers.single().imageFileName))
        assertEquals(512, s.width)
        assertEquals(512, s.height)
        // Centre red, row 190 inside the white stroke above the scaled square, row 180 and the
        // corner transparent: the stroke, about 200/64 = 3 px before scaling, follows the opaque
        // shape rather than the image edge.
        assertTrue(near(s.getPixel(256, 256), 255, 0, 0))
        assertTrue(near(s.getPixel(256, 190), 255, 255, 255))
        assertTrue(near(s.getPixel(256, 180), 0, 0, 0, 0))
        assertTrue(near(s.getPixel(3, 3), 0, 0, 0, 0))
        // A pack that already has a tray keeps it, and no custom tray is written.
        assertEquals("tray.png", p.trayImageFile)
        assertFalse(File(app.filesDir, "p/custom_tray.png").exists())
    }

    /** Editing a sticker starts from it and rewrites it under its own name; the list is unchanged. */
    @Test
    fun editedStickerIsRewritten() {
        pack("tray.png", "s.webp")
        val file = File(app.filesDir, "p/s.webp")
        // The sticker is solid blue while custom.png is red, so a blue custom.png proves editing
        // loaded the sticker.
        save(image(512, 512) { drawColor(Color.BLUE) }, file, Bitmap.CompressFormat.WEBP_LOSSLESS)
        save(image(200, 100) { drawColor(Color.RED) })
        val dc = detail()
        click(dc.get().findViewById(R.id.recyclerView), 0)
        (ShadowDialog.getLatestDialog() as MaterialDialog).getCustomView().findViewById<View>(R.id.editSticker).performClick()
        val a = editor(shadowOf(dc.get()).nextStartedActivity)
        assertTrue(near(read().getPixel(0, 0), 0, 0, 255))
        a.findViewById<View>(R.id.finalDone).performClick()
        idleUntil { a.isFinishing }
        // Still a single sticker with the same name: the file is rewritten, not added.
        assertEquals(listOf("s.webp"), getStickerPackById("p")!!.stickers.map { it.imageFileName })
        // After stroking and squaring the corner is transparent, while the centre stays blue.
        assertEquals(0, Color.alpha(read(file).getPixel(0, 0)))
        assertTrue(near(read(file).getPixel(256, 256), 0, 0, 255))
    }

    /** Change image asks for a gallery pick in a chooser; the picked image becomes custom.png and the preview. */
    @Test
    @Config(shadows = [RealMedia::class])
    fun changeImage() {
        pack()
        val a = editor()
        click(a.findViewById(R.id.recyclerView), 0)
        // Position 0 starts an activity for result: a chooser wrapping a pick intent for images.
        val sent = shadowOf(a).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CHOOSER, sent.intent.action)
        val pick = sent.intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_PICK, pick.action)
        assertEquals("image/*", pick.type)
        val f = File(app.cacheDir, "pick.png")
        save(image(200, 100) { drawRect(75f, 25f, 125f, 75f, red) }, f)
        // Hands back a file Uri as if the gallery returned it; RealMedia lets getBitmap read it.
        shadowOf(a).receiveResult(sent.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        assertTrue(near(read().getPixel(100, 50), 255, 0, 0))
        assertEquals(200, read().width)
        val shown = ((a.findViewById<ImageView>(R.id.bitmapImage).drawable) as BitmapDrawable).bitmap
        assertTrue(near(shown.getPixel(100, 50), 255, 0, 0))
    }

    /** Crop with the rectangle, then with a shape (cut-away corners); Cancel leaves custom.png. */
    @Test
    fun crop() {
        pack()
        save(image(200, 100) { drawColor(Color.RED) })
        val a = editor()
        var f = tool<CropFragment>(a, 1)
        // The shape list holds 21 entries.
        assertEquals(21, f.shapesRecyclerView.adapter!!.itemCount)
        press(a, f)
        // Done with no shape chosen turns the 200x100 image into 80x80.
        assertEquals(80, read().width)
        assertEquals(80, read().height)
        f = tool(a, 1)
        // The shape at position 3 cuts away corners: the 64x64 result has a transparent (0, 0) and
        // a red centre.
        click(f.shapesRecyclerView, 3)
        press(a, f)
        val shaped = read()
        assertEquals(64, shaped.width)
        assertEquals(0, Color.alpha(shaped.getPixel(0, 0)))
        assertTrue(near(shaped.getPixel(32, 32), 255, 0, 0))
        val before = custom.readBytes()
        press(a, tool<CropFragment>(a, 1), R.id.cancelButton)
        // Cancel must leave the bytes of custom.png exactly as they were.
        assertTrue(before.contentEquals(custom.readBytes()))
    }

    /** A traced outline keeps its area cut to its bounds; a short tap, or leaving the app, resets the drawing, and Done after it keeps the whole image; Cancel leaves custom.png. */
    @Test
    fun cropByFinger() {
        pack()
        save(image(100, 100) { drawColor(Color.RED) })
        val a = editor()
        var f = fingerCrop(a)
        val v = f.cropImageView
        val cx = v.width / 2f
        val cy = v.height / 2f
        // A diamond of radius 60 around the view centre, whose last point stops one pixel short of
        // the start; its bounds are 120x120.
        val diamond = floatArrayOf(cx, cy - 60, cx + 30, cy - 30, cx + 60, cy, cx + 30, cy + 30, cx, cy + 60, cx - 30, cy + 30, cx - 60, cy, cx - 30, cy - 30, cx, cy - 59)
        trace(v, *diamond)
        val shown = { ((v.drawable) as BitmapDrawable).bitmap.getPixel((cx - 55).toInt(), (cy - 55).toInt()) }
        // While the outline is shown, the view's pixel at (cx - 55, cy - 55), outside the diamond,
        // is not plain red; a tap at the centre brings plain red back.
        assertFalse(near(shown(), 255, 0, 0))
        touch(v, MotionEvent.ACTION_DOWN, cx, cy)
        touch(v, MotionEvent.ACTION_UP, cx, cy)
        assertTrue(near(shown(), 255, 0, 0))
        trace(v, *diamond)
        press(a, f)
        val cut = read()
        // The cut equals the diamond's 120x120 bounds, with a transparent corner and a red centre.
        assertEquals(120, cut.width)
        assertEquals(120, cut.height)
        assertEquals(0, Color.alpha(cut.getPixel(3, 3)))
        assertTrue(near(cut.getPixel(60, 60), 255, 0, 0))
        val before = custom.readBytes()
        f = fingerCrop(a)
        trace(f.cropImageView, *diamond)
        press(a, f, R.id.cancelButton)
        assertTrue(before.contentEquals(custom.readBytes()))
        f = fingerCrop(a)
        trace(f.cropImageView, *diamond)
        touch(f.cropImageView, MotionEvent.ACTION_DOWN, cx, cy)
        touch(f.cropImageView, MotionEvent.ACTION_UP, cx, cy)
        press(a, f)
        // Trace then tap resets the drawing, so Done keeps the whole image, which by now is the
        // 120x120 cut.
        assertEquals(listOf(120, 120), listOf(read().width, read().height))
        assertTrue(near(read().getPixel(60, 60), 255, 0, 0))
        f = fingerCrop(a)
        // A radius-30 diamond is traced, but leaving the app resets it, so Done gives 120x120
        // rather than 60x60.
        trace(f.cropImageView, cx, cy - 30, cx + 30, cy, cx, cy + 30, cx - 30, cy, cx, cy - 29)
        awayAndBack(a)
        press(a, f)
        assertEquals(listOf(120, 120), listOf(read().width, read().height))
    }

    /** Add Text refuses empty text, takes colour and font from the lists, the edit icon reopens "Edit Text"; Done flattens into custom.png. */
    @Test
    fun addText() {
        pack()
        save(image(100, 100))
        val a = editor()
        val f = tool<AddTextFragment>(a, 3)
        // Waits until the sticker view is laid out and square.
        idleUntil { f.stickerView.width > 0 && f.stickerView.width == f.stickerView.height }
        assertEquals(8, f.colorListView.adapter!!.itemCount)
        assertEquals(2, f.fontListView.adapter!!.itemCount)
        f.addText.performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Add Text", shadowOf(d).title)
        val box = (shadowOf(d).view as LinearLayout).getChildAt(0) as EditText
        // With the box empty, the positive button sets the error and the dialog stays open.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Name is required!", box.error)
        assertTrue(d.isShowing)
        box.setText("Hello")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(d.isShowing)
        val text = f.currentSticker as TextSticker
        awayAndBack(a)
        // The text sticker must survive the lifecycle trip as the same object.
        assertSame(text, f.stickerView.currentSticker)
        click(f.colorListView, 2)
        val plain = text.width
        click(f.fontListView, 1)
        // Font index 1 changes the measured width of the text.
        assertNotEquals(plain, text.width)
        // Four x, y corner pairs in view coordinates: the tap on pair 4, 5 brings up "Edit Text",
        // and x from c[0] to c[2], y from c[1] to c[5] bound the pixels counted below.
        val c = text.mappedCorners()
        touch(f.stickerView, MotionEvent.ACTION_DOWN, c[4], c[5])
        touch(f.stickerView, MotionEvent.ACTION_UP, c[4], c[5])
        assertEquals("Edit Text", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
        ShadowAlertDialog.getLatestAlertDialog().dismiss()
        press(a, f)
        val out = read()
        assertEquals(f.stickerView.width, out.width)
        val inText = (c[1].toInt() until c[5].toInt()).sumOf { y -> (c[0].toInt() until c[2].toInt()).count { x -> near(out.getPixel(x, y), 0xE5, 0x39, 0x35) } }
        // More than 20 pixels inside the text's box match the asserted colour, while a corner of
        // the output stays transparent.
        assertTrue(inText > 20)
        assertEquals(0, Color.alpha(out.getPixel(2, 2)))
    }

    /** Four emoji categories with 72, 30, 30 and 28 emoji; a tapped emoji is added and Done flattens it into custom.png. */
    @Test
    fun addEmoji() {
        pack()
        save(image(100, 100))
        val a = editor()
        val f = tool<AddEmojiFragment>(a, 4)
        idleUntil { f.stickerView.width > 0 }
        assertEquals(4, f.catList.adapter!!.itemCount)
        // Clicks each category in turn and reads how many emoji its list then holds.
        assertEquals(listOf(72, 30, 30, 28), (0..3).map { click(f.catList, it); f.dataList.adapter!!.itemCount })
        assertEquals(View.VISIBLE, f.emojiLayout.visibility)
        click(f.dataList, 0)
        // Tapping an emoji hides emojiLayout and makes that emoji the current sticker.
        assertEquals(View.INVISIBLE, f.emojiLayout.visibility)
        val emoji = f.stickerView.currentSticker
        awayAndBack(a)
        assertSame(emoji, f.stickerView.currentSticker)
        press(a, f)
        val out = read()
        assertTrue(near(out.getPixel(out.width / 2, out.height / 2), 115, 29, 201))
    }

    /** All 24 effects apply to the fitted image (flip, negative and grey checked); Done keeps the original's transparency; Cancel leaves custom.png. */
    @Test
    fun filter() {
        pack()
        val blue = Paint().apply { color = Color.BLUE }
        // Left half red, top right blue, bottom right transparent.
        save(image(100, 100) { drawRect(0f, 0f, 50f, 100f, red); drawRect(50f, 0f, 100f, 50f, blue) })
        val a = editor()
        var f = tool<FilterFragment>(a, 5)
        // Waits until reading f.result stops throwing.
        idleUntil { runCatching { f.result }.isSuccess }
        val w = f.effectView.width
        val h = f.effectView.height
        // The image is centred in effectView at resizedWidth x resizedHeight; the margin plus a
        // quarter of that size lands in the red quarter. A 300-wide image in a 400-wide view gives
        // x = 50 + 75 = 125.
        val x = (w - f.resizedWidth) / 2 + f.resizedWidth / 4
        val y = (h - f.resizedHeight) / 2 + f.resizedHeight / 4
        val results = (0..23).map { click(f.effectsRecyclerView, it); f.result }
        // Each click yields its own bitmap: 24 distinct results.
        assertEquals(24, results.distinct().size)
        results.forEach { assertEquals(w, it.width); assertEquals(h, it.height) }
        // At (x, y): effect 0 leaves red, 10 shows blue because the mirror brings the top right
        // over, 15 inverts red to cyan, and 13 gives equal channels.
        assertTrue(near(results[0].getPixel(x, y), 255, 0, 0))
        assertTrue(near(results[10].getPixel(x, y), 0, 0, 255))
        assertTrue(near(results[15].getPixel(x, y), 0, 255, 255))
        val grey = results[13].getPixel(x, y)
        assertTrue(Color.red(grey) == Color.green(grey) && Color.green(grey) == Color.blue(grey))
        click(f.effectsRecyclerView, 15)
        press(a, f)
        val out = read()
        assertEquals(f.resizedWidth, out.width)
        // Effect 15 turns the blue quarter yellow, while the transparent quarter keeps alpha 0.
        assertTrue(near(out.getPixel(out.width / 4, out.height / 4), 0, 255, 255))
        assertTrue(near(out.getPixel(out.width * 3 / 4, out.height / 4), 255, 255, 0))
        assertEquals(0, Color.alpha(out.getPixel(out.width * 3 / 4, out.height * 3 / 4)))
        val before = custom.readBytes()
        f = tool(a, 5)
        idleUntil { runCatching { f.result }.isSuccess }
        click(f.effectsRecyclerView, 15)
        press(a, f, R.id.cancelButton)
        assertTrue(before.contentEquals(custom.readBytes()))
    }

    /** The finger crop's bounds stop at the edges of the image view; a touch held still cuts nothing; a stroke ending where x equals y is cut. */
    @Test
    fun fingerCropBounds() {
        pack()
        save(image(100, 100) { drawColor(Color.RED) })
        val a = editor()
        var f = fingerCrop(a)
        val v = f.cropImageView
        val cx = v.width / 2f
        val h = v.height.toFloat()
        // The stroke reaches 20 above and 40 below the view; the cut is 80 wide, from cx - 40 to
        // cx + 40, and h - 10 tall.
        trace(v, cx, -20f, cx + 40, h / 2, cx, h + 40, cx - 40, h / 2, cx - 40, h - 10, cx, -19f)
        press(a, f)
        assertEquals(80, read().width)
        assertEquals(h.toInt() - 10, read().height)
        f = fingerCrop(a)
        // Reaching 40 past both side edges clips the cut to the view width; its height is 60, from
        // h / 2 - 30 to h / 2 + 30.
        trace(f.cropImageView, cx, h / 2 - 30, v.width + 40f, h / 2, cx, h / 2 + 30, -40f, h / 2, cx, h / 2 - 29)
        press(a, f)
        assertEquals(listOf(v.width, 60), listOf(read().width, read().height))
        f = fingerCrop(a)
        // A down and a move to the same point enclose nothing, so custom.png keeps its size.
        trace(f.cropImageView, cx, h / 2, cx, h / 2)
        press(a, f)
        assertEquals(listOf(v.width, 60), listOf(read().width, read().height))
        // q is the smaller of cx and h / 2, so a radius-60 diamond centred on (q, q) fits; its
        // stroke ends at (q, q), where x equals y.
        val q = minOf(cx, h / 2)
        f = fingerCrop(a)
        trace(f.cropImageView, q, q - 60, q + 60, q, q, q + 60, q - 60, q, q, q)
        press(a, f)
        assertEquals(listOf(120, 120), listOf(read().width, read().height))
    }

    /** The stroke width is 1/64 of the larger side (at least 2), large images are scaled to 512 first; stickers are squared to 512x512 WebP, trays to 96x96. */
    @Test
    fun strokeAndSquaring() {
        // 64x32: 64 / 64 = 1 is raised to the minimum of 2 on each side, giving 68x36. The red dot
        // moves from (32, 16) to (34, 18); (34, 20) lies in the stroke and (34, 21) beyond it.
        val dot = addWhiteStrokeToBitmap(image(64, 32).apply { setPixel(32, 16, Color.RED) })
        assertEquals(68, dot.width)
        assertEquals(36, dot.height)
        assertTrue(near(dot.getPixel(34, 18), 255, 0, 0))
        assertTrue(near(dot.getPixel(34, 20), 255, 255, 255))
        assertEquals(0, Color.alpha(dot.getPixel(34, 21)))
        // 1024x2048 scales to 256x512; the stroke is 512 / 64 = 8 on each side, so 512 + 16 = 528.
        assertEquals(528, addWhiteStrokeToBitmap(image(1024, 2048)).height)
        // The .png name comes back as .webp, written under filesDir/q; squaring the 100x50 image
        // leaves a transparent band at row 20 and red in the centre.
        assertEquals("a.webp", convertBitmapToWebP(app, image(100, 50) { drawColor(Color.RED) }, "q", "a.png"))
        val s = read(File(app.filesDir, "q/a.webp"))
        assertEquals(512, s.width)
        assertEquals(0, Color.alpha(s.getPixel(256, 20)))
        assertTrue(near(s.getPixel(256, 256), 255, 0, 0))
        convertTrayBitmapToWebP(app, image(10, 20), "q", "t.png")
        // The tray keeps its given name and is written 96 wide.
        assertEquals(96, read(File(app.filesDir, "q/t.png")).width)
    }

    /** The effects' parameters (brightness 2, contrast 1.4, posterize, rotate 180, sepia) computed on the CPU. */
    @Test
    fun filterParameters() {
        // Laid out at 2x1, the size of the source; the listener keeps the latest output in out.
        val view = GLSurfaceView(app).apply { layout(0, 0, 2, 1) }
        var out: Bitmap? = null
        val filter = PhotoFilter(view, object : OnProcessingCompletionListener {
            override fun onProcessingComplete(bitmap: Bitmap) { out = bitmap }
        })
        val src = image(2, 1).apply { setPixel(0, 0, Color.rgb(60, 100, 228)); setPixel(1, 0, Color.BLACK) }
        fun apply(f: Filter): Int { filter.applyEffect(src, f); return out!!.getPixel(0, 0) }
        // Doubling 60, 100, 228 gives 120, 200, 456, and the last is clipped to 255.
        assertEquals(Color.rgb(120, 200, 255), apply(Brightness()))
        // Contrast 1.4 around 128: 60 becomes 128 + (60 - 128) * 1.4 = 32.8, rounded to 33; 100
        // becomes 88.8, rounded to 89; 228 becomes 268, clipped to 255.
        assertEquals(Color.rgb(33, 89, 255), apply(Contrast()))
        assertEquals(Color.rgb(0, 85, 255), apply(Posterize()))
        // A 180-degree turn moves the black pixel from (1, 0) to (0, 0).
        assertEquals(Color.BLACK, apply(Rotate()))
        assertEquals(Color.rgb(60, 100, 228), apply(None()))
        assertEquals(Color.rgb(144, 128, 100), apply(Sepia()))
    }
}
