// Stand-in for Umeng share's media: a web page and an image (from a URL or a bitmap), each with an
// optional thumbnail.
package com.umeng.socialize.media

import android.content.Context
import android.graphics.Bitmap

class UMImage private constructor(val url: String?, val bitmap: Bitmap?) {
  var thumb: UMImage? = null
    private set

  constructor(context: Context, url: String) : this(url = url, bitmap = null)

  constructor(context: Context, bitmap: Bitmap) : this(url = null, bitmap = bitmap)

  fun setThumb(thumb: UMImage) {
    this.thumb = thumb
  }
}

class UMWeb(val url: String) {
  var title = ""
    private set
  var description = ""
    private set
  var thumb: UMImage? = null
    private set

  fun setTitle(title: String) {
    this.title = title
  }

  fun setDescription(description: String) {
    this.description = description
  }

  fun setThumb(thumb: UMImage) {
    this.thumb = thumb
  }
}
