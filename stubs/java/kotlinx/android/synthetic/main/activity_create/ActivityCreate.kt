// Stand-in for the Kotlin Android Extensions plugin (kotlinx.android.synthetic): the views of layout activity_create.
package kotlinx.android.synthetic.main.activity_create

import android.app.Activity
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.talvalia.stickerstoreindia.R

val Activity.bitmapImage: ImageView
    get() = findViewById<ImageView>(R.id.bitmapImage)!!

val Activity.recyclerView: RecyclerView
    get() = findViewById<RecyclerView>(R.id.recyclerView)!!

val Activity.finalDone: ImageView
    get() = findViewById<ImageView>(R.id.finalDone)!!

val Activity.backHeader: ImageView
    get() = findViewById<ImageView>(R.id.backHeader)!!
