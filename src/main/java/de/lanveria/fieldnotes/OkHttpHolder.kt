package de.lanveria.fieldnotes

import okhttp3.OkHttpClient

/** Gemeinsam genutzter HTTP-Client */
object OkHttpHolder { val client = OkHttpClient() }
