/*
 * Drives MainActivity through its visible buttons and dialogs under Robolectric, then checks
 * screen text, toasts, tones, started intents and written files. Helpers find views by walking the
 * window's view tree, press buttons by their label, fill the latest dialog's fields and play back
 * a scanner result. After each step the helpers drain the main looper, so the work the app posted
 * is done before the next assertion. Every activity shares the one in-memory Firebase database,
 * which is emptied before each test. A second start() within a test acts as another device or as a
 * restart.
 */
package com.zalritor.control

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.ToneGenerator
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.database.FirebaseDatabase
import com.journeyapps.barcodescanner.CaptureActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowToneGenerator
import java.io.File

/**
 * Robolectric runs the activity on the JVM with shadowed Android classes, so toasts, tones,
 * dialogs and started intents can be read back after the fact.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    // The in-memory database outlives a test, as a server would: each test starts with it empty.
    @Before
    fun emptyDatabase() = FirebaseDatabase.getInstance().reference.setValue(null)

    /**
     * setup() takes the activity through create, start and resume; each call gives a separate
     * activity that shares only the database and device storage with the others.
     */
    private fun start(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Depth-first list of a view and all its descendants, parent before children; tests find
     * buttons, texts and dialog fields this way, without ids.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Buttons are TextViews too, so their labels are included; texts join in tree order, which is
     * why slicing with substringAfter and substringBefore gives the category list in display
     * order.
     */
    private fun Activity.screen() = views(window.decorView).filterIsInstance<TextView>().joinToString("\n") { it.text }

    private fun Activity.click(text: String) {
        // first throws if no button has exactly this text, so a renamed label fails the test at
        // this point.
        views(window.decorView).first { it is Button && it.text == text }.performClick()
        // Runs what the click posted to the main looper, so the dialogs and toasts it opens exist
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Robolectric keeps the last alert dialog shown anywhere in the process, so this is whichever
     * dialog the previous step opened.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()

    // Types into the latest dialog's fields in order, then presses OK, SIM or EXCLUIR.
    private fun answer(vararg fields: String) {
        val d = dialog()
        // Fields pair with texts in layout order; extra fields keep their text and extra texts are
        // dropped, so answer() with no text only presses the positive button.
        shadowOf(d).view?.let(::views).orEmpty().filterIsInstance<EditText>().zip(fields).forEach { (e, t) -> e.setText(t) }
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun Activity.nameEvent(name: String) {
        click("NOME DO EVENTO")
        answer(name)
    }

    private fun Activity.addCategory(vararg fields: String) {
        // Texts are name, quantity and an optional first number: "lote", "5", "101" makes tickets
        // 101 to 105, as scanRules shows.
        click("ADICIONAR CATEGORIA")
        answer(*fields)
    }

    // The scanner hands its result back as the camera screen would.
    private fun Activity.scan(code: String): String {
        click("ESCANEAR")
        // The intent taken here is the one the scan button started for a result; replying to it
        // lets the activity match the answer to its request.
        val started = shadowOf(this).nextStartedActivityForResult.intent
        shadowOf(this).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", code))
        // The verdict is read from the newest toast, so it assumes the scan showed one.
        return ShadowToast.getTextOfLatestToast()
    }

    // Downloads under the storage root, as on a device; one root for every test, as FileProvider keeps the first it sees.
    private fun downloads(): File {
        // The folder is reused by every test, so earlier reports are deleted and single() in
        // exportsReportAndOpensIt finds only the new one.
        val raiz = File("target/sdcard").absoluteFile.apply { deleteRecursively() }.toPath()
        ShadowEnvironment.setExternalStorageDirectory(raiz)
        ShadowEnvironment.setExternalStoragePublicDirectory(raiz)
        // With both shadowed roots at raiz, the public Download folder lies inside it; mkdirs
        // makes sure listFiles gives an array rather than null.
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
    }

    @Test
    fun opensMainScreen() {
        val screen = start().screen()
        // Each label is also the failure message, so a failure names the missing text.
        listOf(
            "CONTROLE DE ENTRADA", "SEM EVENTO", "ESCANEAR", "NOME DO EVENTO", "ADICIONAR CATEGORIA", "EXCLUIR CATEGORIA",
            "EXPORTAR RELATÓRIO", "INGRESSOS UTILIZADOS", "COMPARTILHAR RELATÓRIO", "🟢 Normal", "RESETAR", "© ZalriTor Control"
        ).forEach { assertTrue(it, it in screen) }
    }

    @Test
    fun namesEventAndKeepsIt() {
        start().nameEvent(" festa junina ")
        // A second activity reads the name back, so it is stored rather than kept in the first;
        // the spaces are trimmed and the text upper-cased.
        assertTrue("FESTA JUNINA" in start().screen())
    }

    @Test
    fun addsCategoriesOnlyWithNameAndQuantity() {
        val a = start()
        a.addCategory("vip", "10")
        a.addCategory("lote", "5", "101")
        // An empty name, an empty quantity and a quantity of zero are all refused, leaving only
        // LOTE and VIP.
        a.addCategory("", "5")
        a.addCategory("vazia", "")
        a.addCategory("zero", "0")
        // LOTE comes before VIP although it was added later, so categories are listed by name.
        assertEquals("🟢 LOTE\nUsados: 0 / 5\nFaltam: 5\n----------------------\n🟢 VIP\nUsados: 0 / 10\nFaltam: 10\n----------------------\n",
            a.screen().substringAfter("Esgotado\n").substringBefore("\nRESETAR"))
    }

    @Test
    fun scanLetsTicketInOnce() {
        val a = start()
        a.addCategory("vip", "10")
        a.click("ESCANEAR")
        val started = shadowOf(a).nextStartedActivityForResult.intent
        // The scan button opens the ZXing embedded library's capture screen, and building it from
        // the same intent checks that it can start.
        assertEquals(CaptureActivity::class.java.name, started.component?.className)
        Robolectric.buildActivity(CaptureActivity::class.java, started).setup()
        // Surrounding spaces, lower case and leading zeros are accepted: " vip-0003 " counts as
        // VIP-3.
        shadowOf(a).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", " vip-0003 "))
        assertEquals("LIBERADO - VIP", ShadowToast.getTextOfLatestToast())
        // An accepted ticket plays the acknowledge tone.
        assertEquals(ToneGenerator.TONE_PROP_ACK, ShadowToneGenerator.getPlayedTones().last().type())
        assertTrue("Usados: 1 / 10" in a.screen())
    }

    @Test
    fun scanRules() {
        val a = start()
        a.addCategory("vip", "10")
        a.addCategory("lote", "5", "101")
        // A code with no dash or with two dashes is QR INVÁLIDO, while a non-number after the
        // single dash is INVÁLIDO.
        assertEquals("QR INVÁLIDO", a.scan("VIP3"))
        assertEquals("QR INVÁLIDO", a.scan("VIP-3-1"))
        assertEquals("INVÁLIDO", a.scan("VIP-X"))
        assertEquals("CATEGORIA NÃO EXISTE", a.scan("PISTA-1"))
        // VIP has 10 tickets and no first number, so it covers 1 to 10 and both 11 and 0 fall
        // outside it.
        assertEquals("FORA DA LISTA", a.scan("VIP-11"))
        assertEquals("FORA DA LISTA", a.scan("VIP-0"))
        // LOTE starts at 101 with 5 tickets, so it covers 101 to 105; 106 and 1 get FORA DO
        // INTERVALO rather than FORA DA LISTA.
        assertEquals("FORA DO INTERVALO", a.scan("LOTE-106"))
        assertEquals("FORA DO INTERVALO", a.scan("LOTE-1"))
        assertEquals("LIBERADO - LOTE", a.scan("LOTE-105"))
        // lote-0105 is the same ticket as LOTE-105, so the second scan is refused.
        assertEquals("JÁ UTILIZADO", a.scan("lote-0105"))
        // Adding LOTE again with the same numbers keeps its used tickets, as the next scan shows.
        a.addCategory("lote", "5", "101")
        assertEquals("JÁ UTILIZADO", a.scan("LOTE-105"))
        // Refusals play the error tone.
        assertEquals(ToneGenerator.TONE_SUP_ERROR, ShadowToneGenerator.getPlayedTones().last().type())
        // Every VIP scan was refused, so VIP still shows no tickets used.
        assertTrue("Usados: 0 / 10" in a.screen())
    }

    @Test
    fun deletesOnlyWithTypedName() {
        val a = start()
        a.click("EXCLUIR CATEGORIA")
        assertEquals("Nenhuma categoria para excluir", ShadowToast.getTextOfLatestToast())
        a.addCategory("vip", "10")
        a.addCategory("pista", "10")
        a.click("EXCLUIR CATEGORIA")
        // Item 0 is VIP, first in name order, so typing pista does not match and nothing is
        // deleted.
        shadowOf(dialog()).clickOnItem(0)
        answer("pista")
        assertEquals("Nome incorreto. Exclusão cancelada.", ShadowToast.getTextOfLatestToast())
        a.click("EXCLUIR CATEGORIA")
        shadowOf(dialog()).clickOnItem(0)
        answer("vip")
        assertFalse("VIP" in a.screen())
        assertTrue("PISTA" in a.screen())
    }

    @Test
    fun exportsReportAndOpensIt() {
        val pasta = downloads()
        val a = start()
        a.nameEvent("festa")
        a.addCategory("vip", "10")
        a.scan("VIP-7")
        a.scan("VIP-2")
        a.click("EXPORTAR RELATÓRIO")
        val report = pasta.listFiles()!!.single()
        // Used tickets appear in ascending order padded to four digits: scans of 7 and then 2 list
        // VIP-0002 before VIP-0007.
        assertEquals("EVENTO: FESTA\n\nCATEGORIA: VIP\nUSADOS: 2 / 10\nLISTA:\nVIP-0002\nVIP-0007\n\n----------------------\n\n",
            report.readText())
        // Export then asks whether to open the report; the positive button starts a viewer.
        answer()
        val open = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The report is handed over as a content URI under the app's provider authority, not as a
        // file path.
        assertEquals("content://com.zalritor.control.provider/external/Download/${report.name}", open.data.toString())
    }

    @Test
    fun listsUsedTickets() {
        val a = start()
        a.addCategory("vip", "10")
        a.addCategory("pista", "10")
        a.scan("VIP-9")
        a.click("INGRESSOS UTILIZADOS")
        val lista = shadowOf(dialog()).message.toString()
        // Each category lists its own tickets, or Nenhum utilizado when it has none.
        assertTrue("CATEGORIA: VIP\nVIP-0009" in lista)
        assertTrue("CATEGORIA: PISTA\nNenhum utilizado" in lista)
    }

    @Test
    fun sharesNewestReport() {
        val pasta = downloads()
        // An older text file dated at the epoch must not be chosen over the new report.
        File(pasta, "antigo.txt").apply { writeText("x") }.setLastModified(0)
        val a = start()
        a.click("EXPORTAR RELATÓRIO")
        // A newer file that is not a report, dated a minute ahead, must be skipped too, so sharing
        // does not simply take the newest file.
        File(pasta, "foto.jpg").apply { writeText("y") }.setLastModified(System.currentTimeMillis() + 60_000)
        a.click("COMPARTILHAR RELATÓRIO")
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertTrue(uri.toString(), uri.toString().startsWith("content://com.zalritor.control.provider/external/Download/relatorio_"))
    }

    @Test
    fun resetClearsAllAfterConfirmation() {
        val a = start()
        a.addCategory("vip", "10")
        a.scan("VIP-1")
        a.click("RESETAR")
        // The confirm dialog is answered with no text, just its positive button.
        answer()
        assertFalse("VIP" in a.screen())
        a.click("INGRESSOS UTILIZADOS")
        // The used list is empty after the reset, not only the category list.
        assertEquals("Nenhum ingresso utilizado ainda.", shadowOf(dialog()).message.toString())
    }

    @Test
    fun keepsDataAcrossRestart() {
        val a = start()
        a.nameEvent("show")
        a.addCategory("vip", "10")
        a.scan("VIP-5")
        // The name has a colon and its tickets start at 7, so the three tickets are 7 to 9 and
        // A:B-8 is accepted.
        a.addCategory("a:b", "3", "7")
        a.scan("A:B-8")
        // The database is wiped before b starts, so what b shows must come from the device's own
        // storage.
        emptyDatabase()
        val b = start()
        assertTrue("SHOW" in b.screen())
        assertTrue("A:B\nUsados: 1 / 3" in b.screen())
        // A:B-1 falls outside 7 to 9, so the first number was restored with the category.
        assertEquals("FORA DO INTERVALO", b.scan("A:B-1"))
        assertTrue("Usados: 1 / 10" in b.screen())
        assertEquals("JÁ UTILIZADO", b.scan("VIP-5"))
    }

    @Test
    fun keepsFirstNumberAcrossRestart() {
        start().addCategory("x", "100", "501")
        val b = start()
        assertEquals("LIBERADO - X", b.scan("X-0501"))
        // After the restart X still covers 501 to 600, so ticket 1 falls outside it.
        assertEquals("FORA DO INTERVALO", b.scan("X-0001"))
    }

    @Test
    fun syncsUsedTicketsBetweenDevices() {
        val a = start()
        a.nameEvent("show")
        a.addCategory("vip", "10")
        // b starts before the scan, so its count can only update through a database listener.
        val b = start()
        assertEquals("LIBERADO - VIP", a.scan("VIP-4"))
        assertTrue("Usados: 1 / 10" in b.screen())
        assertEquals("JÁ UTILIZADO", b.scan("VIP-4"))
        // A dot may not appear in map keys of the in-memory database; this checks that such a name
        // still reaches c, which starts afterwards.
        a.addCategory("lote.1", "5")
        val c = start()
        assertEquals("LIBERADO - LOTE.1", a.scan("LOTE.1-2"))
        assertEquals("JÁ UTILIZADO", c.scan("LOTE.1-2"))
    }
}
