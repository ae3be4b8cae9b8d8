/*
 * Lists the papers from Store whose personal flag matches the launching intent, with each one's
 * stored image, and in personal mode lets the user attach images, delete papers and add new ones.
 * Personal mode is refused unless OwnerSession.open() succeeds. Every change writes the full list
 * back through Store and then calls show(), which rebuilds the whole screen from Store. Attaching
 * an image goes from a button that records pendingId, through the content picker, into saveUri,
 * which stores a scaled JPEG and links it to that paper.
 */
package com.norvefen.rehla

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import kotlin.math.max

class PapersActivity : AppCompatActivity() {

    /**
     * Paper chosen for the pending image pick; saveUri does nothing while it is null.
     */
    private var pendingId: String? = null
    /**
     * Registered as a property initializer, so it exists before the activity starts; a cancelled
     * pick gives a null uri and is ignored.
     */
    private val pick: ActivityResultLauncher<String> = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) saveUri(uri)
    }

    private var personal: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        personal = intent.getBooleanExtra("personal", false)
        // Returning after finish() keeps show() from building the screen.
        if (personal && !OwnerSession.open()) { finish(); return }
        show()
    }

    /**
     * Replaces the whole content view, so calling it again after any change discards old views and
     * reloads from Store.
     */
    private fun show() {
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(24, 24, 24, 48) }
        setContentView(ScrollView(this).apply { addView(root) })

        val papers = Store.papers(this).filter { it.personal == personal }
        papers.forEach { p ->
            root.addView(TextView(this).apply { text = p.title; setTextColor(Color.WHITE); textSize = 18f })
            root.addView(ImageView(this).apply {
                adjustViewBounds = true
                val f = p.fileName?.let { File(filesDir, "papers/$it") }
                // A missing or unset file just leaves the image view empty.
                if (f != null && f.exists()) setImageBitmap(BitmapFactory.decodeFile(f.absolutePath))
            })
            if (personal) {
                root.addView(Button(this).apply {
                    text = "صورة ${p.title}"
                    setOnClickListener { pendingId = p.id; pick.launch("image/*") }
                })
                // The paper with id "drive" cannot be deleted.
                if (p.id != "drive") {
                    root.addView(Button(this).apply {
                        text = "حذف"
                        setOnClickListener {
                            // Removes the image file, then saves a freshly read list without this
                            // id.
                            p.fileName?.let { File(filesDir, "papers/$it").delete() }
                            Store.savePapers(this@PapersActivity, Store.papers(this@PapersActivity).filter { it.id != p.id })
                            show()
                        }
                    })
                }
            }
        }
        if (personal) {
            val add = EditText(this).apply { hint = "ورقة شخصية جديدة" }
            root.addView(add)
            root.addView(Button(this).apply {
                text = "إضافة ورقة"
                setOnClickListener {
                    val title = add.text.toString().trim()
                    // Blank or whitespace-only titles add nothing.
                    if (title.isBlank()) return@setOnClickListener
                    val list = Store.papers(this@PapersActivity).toMutableList()
                    // New papers start without an image until one is picked.
                    list.add(Paper(Store.newId(), title, true, null))
                    Store.savePapers(this@PapersActivity, list)
                    show()
                }
            })
        }
    }

    private fun saveUri(uri: Uri) {
        val id = pendingId ?: return
        val dir = File(filesDir, "papers").apply { mkdirs() }
        val out = File(dir, "$id.jpg")
        contentResolver.openInputStream(uri)?.use { input ->
            val bmp = BitmapFactory.decodeStream(input) ?: return
            // Downscale so the longer side is at most 1600 px.
            val maxSide = 1600
            // Example: 4000×3000 gives 0.4, so 1600×1200; 800×600 gives 2.0 and is kept as is;
            // coerceAtLeast avoids dividing by zero.
            val scale = maxSide / max(bmp.width, bmp.height).coerceAtLeast(1).toFloat()
            val scaled = if (scale < 1f) Bitmap.createScaledBitmap(
                bmp, (bmp.width * scale).toInt(), (bmp.height * scale).toInt(), true
            ) else bmp
            // Writing to the fixed name id.jpg replaces any earlier image of that paper.
            out.outputStream().use { scaled.compress(Bitmap.CompressFormat.JPEG, 85, it) }
        }
        val list = Store.papers(this).toMutableList()
        val idx = list.indexOfFirst { it.id == id }
        // If the paper was removed meanwhile, the list is not saved.
        if (idx >= 0) {
            list[idx] = list[idx].copy(fileName = "$id.jpg")
            Store.savePapers(this, list)
        }
        show()
    }
}
