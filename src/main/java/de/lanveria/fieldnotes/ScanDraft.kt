/*
 * Builds an unsaved booking draft from a receipt: a PDF is copied and its first page rendered, an
 * image is decoded and saved as JPEG, both under the draft's id. Recognized text and a QR payment
 * code then fill the fields, QR values winning for amount and party. Any failure yields null.
 */
package de.lanveria.fieldnotes

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.MutableState

internal suspend fun scanDraft(store: FinanceStore, kind: String, pdf: Boolean, context: Context, uri: Uri, scanLink: MutableState<String>, scanProject: MutableState<String>): Booking? =
    runCatching {
        val draft = store.newBooking(kind)
        val image: Bitmap?
        val receipt: String
        if (pdf) {
            receipt = copyReceiptPdf(context, uri, draft.id)
            image = renderPdfFirstPage(receiptFile(context, receipt))
        } else {
            image = decodeUri(context, uri)
            receipt = image?.let { saveReceiptJpeg(context, it, draft.id) }.orEmpty()
        }
        val scan = image?.let { parseReceiptText(recognizeText(it)) }
        // Caught on its own, so an unreadable QR code only drops QR values.
        val qr = runCatching { image?.let { findQrPayloads(it).firstNotNullOfOrNull(::parseQrPayment) } }.getOrNull()
        // Purpose comes only from the QR code; a scanned category applies only to expenses.
        draft.copy(
            cents = qr?.cents ?: scan?.cents ?: 0L,
            date = scan?.date ?: draft.date,
            party = qr?.party?.takeIf { it.isNotBlank() } ?: scan?.party.orEmpty(),
            category = if (kind == "out") scan?.category ?: draft.category else draft.category,
            purpose = qr?.purpose.orEmpty(),
            link = scanLink.value,
            projectId = scanProject.value,
            receipt = receipt
        )
    }.getOrNull()
