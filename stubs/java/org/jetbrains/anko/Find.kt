// Stand-in for the Anko library (org.jetbrains.anko): the typed view lookup.
package org.jetbrains.anko

import android.view.View

inline fun <reified T : View> View.find(id: Int): T = findViewById<T>(id)!!
