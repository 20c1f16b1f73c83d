/*
 * Runs a ticket entry checker that reads QR codes of the form CATEGORY-NUMBER and admits each
 * number once per category. Categories, their totals, optional number ranges and the sets of used
 * numbers live in in-memory maps. Every change goes through salvar() into SharedPreferences and
 * through sincronizarComFirebase() into the Realtime Database under the current event name. The
 * realtime listener merges numbers used on other devices into the local sets. The screen, built in
 * code in onCreate, shows per-category counters and can export, list and share reports.
 */
package com.zalritor.control

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.graphics.Color
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Space
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.GenericTypeIndicator
import com.google.firebase.database.ValueEventListener
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import java.io.File
import java.util.Locale

class MainActivity : ComponentActivity() {

    /**
     * The event name is also the Firebase node name, after sanitising, so changing it switches
     * which remote used-list is read and written.
     */
    private var nomeEventoAtual = "SEM EVENTO"
    private lateinit var prefs: SharedPreferences

    // Lista conforme ORDEM inserida
    private val eventos = mutableMapOf<String, Int>()
    /**
     * Maps a category to the ticket numbers already admitted; it only grows by scans and remote
     * merges, and shrinks only through delete or reset.
     */
    private val usados = mutableMapOf<String, MutableSet<Int>>()
    /**
     * Optional inclusive number range per category; when present it replaces the default 1..total
     * check in the scanner.
     */
    private val intervalos = mutableMapOf<String, Pair<Int, Int>>()

    private lateinit var layout: LinearLayout
    private lateinit var txtEvento: TextView
    private lateinit var txtInfo: TextView

    /**
     * Two separate generators, one for accept and one for reject; both are released in onDestroy.
     */
    private val toneOk = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
    private val toneErro = ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)

    /**
     * Lazy, so the database instance is first touched after setPersistenceEnabled in onCreate has
     * had its chance to run.
     */
    private val database: DatabaseReference by lazy { FirebaseDatabase.getInstance().reference }
    /**
     * Holds the reference and listener currently attached, so they can be detached on rename or
     * destroy.
     */
    private var ouvinte: Pair<DatabaseReference, ValueEventListener>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        // Habilita o cache offline do Firebase
        try {
            // Persistence can only be enabled before the database is first used; on a later
            // onCreate in the same process it throws, which the catch swallows.
            FirebaseDatabase.getInstance().setPersistenceEnabled(true)
        } catch (e: Exception) {
            // Ignora erro
        }

        pedirPermissao()
        prefs = getSharedPreferences("dados", MODE_PRIVATE)
        // Must run after prefs is assigned and before the views are built, since txtEvento shows
        // the loaded event name.
        carregar()

        layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        layout.setPadding(30, 40, 30, 30)
        layout.setBackgroundColor(Color.WHITE)

        // LOGO
        val logo = ImageView(this)
        logo.setImageResource(R.drawable.logo)
        logo.adjustViewBounds = true
        logo.maxHeight = 140
        val logoParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        logoParams.gravity = Gravity.CENTER
        logo.layoutParams = logoParams

        val titulo = TextView(this)
        titulo.text = "CONTROLE DE ENTRADA"
        titulo.textSize = 26f
        titulo.gravity = Gravity.CENTER

        txtEvento = TextView(this)
        txtEvento.text = nomeEventoAtual
        txtEvento.textSize = 20f
        txtEvento.gravity = Gravity.CENTER

        val btnScan = Button(this)
        btnScan.text = "ESCANEAR"
        btnScan.textSize = 24f
        btnScan.setBackgroundColor(Color.parseColor("#1976D2"))
        btnScan.setTextColor(Color.WHITE)
        btnScan.setPadding(20, 50, 20, 50)

        val btnNomeEvento = Button(this)
        btnNomeEvento.text = "NOME DO EVENTO"

        val btnNovo = Button(this)
        btnNovo.text = "ADICIONAR CATEGORIA"

        btnNovo.setBackgroundColor(Color.parseColor("#4CAF50"))
        btnNovo.setTextColor(Color.WHITE)

        val btnExcluir = Button(this)
        btnExcluir.text = "EXCLUIR CATEGORIA"

        val btnExportar = Button(this)
        btnExportar.text = "EXPORTAR RELATÓRIO"

        val btnConsultar = Button(this)
        btnConsultar.text = "INGRESSOS UTILIZADOS"

        val btnCompartilhar = Button(this)
        btnCompartilhar.text = "COMPARTILHAR RELATÓRIO"

        val btnReset = Button(this)
        btnReset.text = "RESETAR"
        btnReset.setBackgroundColor(Color.RED)
        btnReset.setTextColor(Color.WHITE)

        txtInfo = TextView(this)
        txtInfo.textSize = 20f

        // ================= CLICK ESCANEAR
        btnScan.setOnClickListener {
            // The library beep is turned off because the result handler plays its own accept or
            // error tone.
            val options = ScanOptions().apply {
                setPrompt("Escaneie o QR Code")
                setBeepEnabled(false)
            }
            scanner.launch(options)
        }

        // ================= CLICK NOME EVENTO
        btnNomeEvento.setOnClickListener {
            val input = EditText(this)
            input.hint = "Nome do evento"

            AlertDialog.Builder(this)
                .setTitle("Nome do Evento")
                .setView(input)
                .setPositiveButton("OK") { _, _ ->
                    nomeEventoAtual = input.text.toString().trim().uppercase()
                    // Persisted first, then the listener is re-attached to the node derived from
                    // the new name.
                    salvar()
                    txtEvento.text = nomeEventoAtual
                    ativarOuvinteRealtime()
                }
                .show()
        }

        btnNovo.setOnClickListener { criarCategoria() }

        // ================= CLICK EXCLUIR
        btnExcluir.setOnClickListener {

            // Keys follow insertion order, so the dialog lists categories in the order they were
            // created.
            val categorias = eventos.keys.toTypedArray()

            if (categorias.isEmpty()) {
                mostrar("Nenhuma categoria para excluir")
                return@setOnClickListener
            }

            AlertDialog.Builder(this)
                .setTitle("Selecione a categoria")
                .setItems(categorias) { _, which ->

                    val categoria = categorias[which]

                    val input = EditText(this)
                    input.hint = "Digite exatamente: $categoria"

                    AlertDialog.Builder(this)
                        .setTitle("CONFIRMAR EXCLUSÃO")
                        .setMessage("Confirme digitando o nome da categoria:\n\n$categoria")
                        .setView(input)
                        .setPositiveButton("EXCLUIR") { _, _ ->

                            val texto = input.text.toString().trim().uppercase()

                            // The typed text is upper-cased like category names are, so matching
                            // ignores case but still needs the exact spelling.
                            if (texto == categoria) {
                                eventos.remove(categoria)
                                usados.remove(categoria)
                                intervalos.remove(categoria)
                                salvar()
                                // Writes the whole used map without the deleted category,
                                // replacing the remote list for this event.
                                sincronizarComFirebase()
                                atualizarTela()
                            } else {
                                mostrar("Nome incorreto. Exclusão cancelada.")
                            }
                        }
                        .setNegativeButton("CANCELAR", null)
                        .show()
                }
                .show()
        }

        btnExportar.setOnClickListener { exportarRelatorio() }

        btnConsultar.setOnClickListener { mostrarIngressosUtilizados() }

        btnCompartilhar.setOnClickListener { compartilharRelatorio() }

        btnReset.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("CONFIRMAÇÃO")
                .setMessage("Tem certeza que deseja apagar todos os dados?")
                .setPositiveButton("SIM") { _, _ ->
                    eventos.clear()
                    // Intervals are cleared too; otherwise a recreated category of the same name
                    // would keep its old range.
                    usados.clear()
                    intervalos.clear()
                    salvar()
                    sincronizarComFirebase()
                    atualizarTela()
                    // Restores the default white background.
                    layout.setBackgroundColor(Color.WHITE)
                }
                .setNegativeButton("CANCELAR", null)
                .show()
        }

        val legenda = TextView(this)
        legenda.text = "🟢 Normal   🟡 Atenção   🔴 Esgotado"
        legenda.gravity = Gravity.CENTER

        layout.addView(logo)
        layout.addView(titulo)
        layout.addView(txtEvento)
        layout.addView(btnScan)
        layout.addView(btnNomeEvento)
        layout.addView(btnNovo)
        layout.addView(btnExcluir)
        layout.addView(btnExportar)
        layout.addView(btnConsultar)
        layout.addView(btnCompartilhar)
        layout.addView(legenda)
        layout.addView(txtInfo)

        // One LayoutParams object is shared by all buttons, so changing it alters every button's
        // margins.
        val margin = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        margin.setMargins(0, 10, 0, 10)
        btnScan.layoutParams = margin
        btnNomeEvento.layoutParams = margin
        btnNovo.layoutParams = margin
        btnExcluir.layoutParams = margin
        btnExportar.layoutParams = margin
        btnCompartilhar.layoutParams = margin
        btnReset.layoutParams = margin

        // A fixed 100-pixel gap keeps the destructive RESET button away from the others.
        val espaco = Space(this)
        espaco.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            100
        )
        layout.addView(espaco)
        layout.addView(btnReset)

        val rodape = TextView(this)
        rodape.text = "© ZalriTor Control - Sistema exclusivo"
        rodape.textSize = 12f
        rodape.setTextColor(Color.GRAY)
        rodape.gravity = Gravity.CENTER
        layout.addView(rodape)

        val scroll = ScrollView(this)
        scroll.addView(layout)
        setContentView(scroll)

        atualizarTela()
        // Starts listening to the node of the event name loaded from preferences.
        ativarOuvinteRealtime()
    }

    private fun sincronizarComFirebase() {
        // Firebase paths may not contain . # $ [ ], so these and spaces become underscores; e.g.
        // "SHOW 2.0" becomes "SHOW_2_0".
        val path = nomeEventoAtual
            .replace(".", "_").replace("#", "_").replace("$", "_")
            .replace("[", "_").replace("]", "_").replace(" ", "_")

        // Each category key is passed through chave() and each set becomes a list; setValue
        // replaces the whole "usados" node with this snapshot.
        val dadosSinc = usados.entries.associate { chave(it.key) to it.value.toList() }
        database.child("eventos_v3").child(path).child("usados").setValue(dadosSinc)
    }

    private fun ativarOuvinteRealtime() {
        val path = nomeEventoAtual
            .replace(".", "_").replace("#", "_").replace("$", "_")
            .replace("[", "_").replace("]", "_").replace(" ", "_")

        // Detaches the previous listener so only one event node feeds the local maps at a time.
        ouvinte?.let { (ref, l) -> ref.removeEventListener(l) }
        val ref = database.child("eventos_v3").child(path).child("usados")
        // addValueEventListener returns the listener it received, so the pair stores both the
        // reference and the listener.
        ouvinte = ref to ref.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                for (data in snapshot.children) {
                    // Maps a sanitised remote key back to the local category whose chave() equals
                    // it; with no match the raw key becomes a new category in usados.
                    val cat = data.key?.let { k -> usados.keys.firstOrNull { chave(it) == k } ?: k } ?: continue
                    // A GenericTypeIndicator is needed to read a typed List<Int> from the
                    // snapshot.
                    val list = data.getValue(object : GenericTypeIndicator<List<Int>>() {})
                    if (list != null) {
                        // Merges by union: remote numbers are added, local numbers absent remotely
                        // stay.
                        val set = usados.getOrPut(cat) { mutableSetOf() }
                        set.addAll(list)
                    }
                }
                // Runs once with the current data on attach and again on every remote change.
                atualizarTela()
            }
            // Errors such as a denied read are ignored; the local data stays as it is.
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    // Chaves do Firebase não aceitam . # $ [ ] /
    private fun chave(nome: String) = nome.replace(Regex("[.#$\\[\\]/]"), "_")

    override fun onDestroy() {
        super.onDestroy()
        ouvinte?.let { (ref, l) -> ref.removeEventListener(l) }
        toneOk.release()
        toneErro.release()
    }

    // Resultado do scanner de QR Code
    private val scanner = registerForActivityResult(ScanContract()) { result ->
        if (result.contents == null) return@registerForActivityResult

        // Trimmed and upper-cased so "vip-12" and "VIP-12" mean the same ticket.
        val codigo = result.contents.trim().uppercase()
        // Exactly one hyphen is allowed: "VIP-0012" gives two parts, while "A-B-3" gives three and
        // is rejected.
        val partes = codigo.split("-")

        if (partes.size != 2) {
            erro("QR INVÁLIDO")
            return@registerForActivityResult
        }

        val categoria = partes[0].trim().uppercase()
        // Leading zeros are accepted, "0012" parses to 12; a non-numeric part aborts with an error
        // tone.
        val numero = partes[1].toIntOrNull() ?: run {
            erro("INVÁLIDO")
            return@registerForActivityResult
        }

        // The category must exist locally; scans for unknown categories are never recorded.
        val total = eventos[categoria]
        val intervalo = intervalos[categoria]

        if (total == null) {
            erro("CATEGORIA NÃO EXISTE")
            return@registerForActivityResult
        }

        // Created before the range checks, so a rejected scan may still leave an empty set for the
        // category.
        val usadosEvento = usados.getOrPut(categoria) { mutableSetOf() }

        // With a range 101..150 only those numbers pass; without one, 1..total, e.g. 1..50.
        if (intervalo != null) {
            val (inicio, fim) = intervalo
            if (numero < inicio || numero > fim) {
                erro("FORA DO INTERVALO")
                atualizarTela()
                return@registerForActivityResult
            }
        } else {
            if (numero < 1 || numero > total) {
                erro("FORA DA LISTA")
                atualizarTela()
                return@registerForActivityResult
            }
        }

        // Rejects a repeat, including numbers merged from other devices by the listener.
        if (usadosEvento.contains(numero)) {
            erro("JÁ UTILIZADO")
            atualizarTela()
            return@registerForActivityResult
        }

        // The number is recorded, persisted locally and pushed remotely before the success tone.
        usadosEvento.add(numero)
        salvar()
        sincronizarComFirebase()
        sucesso("LIBERADO - $categoria")
        atualizarTela()
    }

    private fun atualizarTela() {
        val texto = StringBuilder()
        // The display is sorted alphabetically by category, unlike the insertion order used
        // elsewhere.
        val eventosOrdenados = eventos.toSortedMap()

        for ((categoria, total) in eventosOrdenados) {
            val usadosQtd = usados[categoria]?.size ?: 0
            val faltam = total - usadosQtd

            // Example with total 10: 0 left is red, 2 left is yellow because 2 <= 2.0, 3 left is
            // green.
            val status = when {
                faltam == 0 -> "🔴"
                // The threshold is 20% of the total, compared as a Double.
                faltam <= total * 0.2 -> "🟡"
                else -> "🟢"
            }

            texto.append("$status $categoria\n")
            texto.append("Usados: $usadosQtd / $total\n")
            texto.append("Faltam: $faltam\n")
            texto.append("----------------------\n")
        }

        txtInfo.text = texto.toString()
    }

    private fun criarCategoria() {

        val layoutInput = LinearLayout(this)
        layoutInput.orientation = LinearLayout.VERTICAL

        val nome = EditText(this)
        nome.hint = "Categoria (ex: LOTE1)"

        val qtd = EditText(this)
        qtd.hint = "Quantidade"
        qtd.inputType = InputType.TYPE_CLASS_NUMBER

        val inicio = EditText(this)
        inicio.hint = "Número inicial (opcional)"
        inicio.inputType = InputType.TYPE_CLASS_NUMBER

        layoutInput.addView(nome)
        layoutInput.addView(qtd)
        layoutInput.addView(inicio)

        AlertDialog.Builder(this)
            .setTitle("NOVA CATEGORIA")
            .setView(layoutInput)
            .setPositiveButton("OK") { _, _ ->

                val n = nome.text.toString().trim().uppercase()
                // Non-numeric or empty quantity gives null and the dialog closes without creating
                // anything.
                val q = qtd.text.toString().toIntOrNull()

                if (n.isNotEmpty() && q != null && q > 0) {
                    // An existing category of the same name is overwritten with the new total; its
                    // used numbers are kept by getOrPut.
                    eventos[n] = q
                    usados.getOrPut(n) { mutableSetOf() }

                    val i = inicio.text.toString().toIntOrNull()
                    if (i != null && i > 0) {
                        // Range is inclusive: start 101 and quantity 50 give 101..150, exactly 50
                        // numbers.
                        intervalos[n] = Pair(i, i + q - 1)
                    }

                    salvar()
                    sincronizarComFirebase()
                    atualizarTela()
                }
            }
            .show()
    }

    private fun salvar() {
        // Serialised as name:total joined by "|", e.g. "VIP:100|LOTE1:50".
        val eventosStr = eventos.entries.joinToString("|") {
            "${it.key}:${it.value}"
        }

        // Used numbers are comma-separated after the colon, e.g. "VIP:3,7|LOTE1:"; an empty set
        // leaves nothing after the colon.
        val usadosStr = usados.entries.joinToString("|") {
            "${it.key}:${it.value.joinToString(",")}"
        }

        // Range stored as start,end, e.g. "VIP:101,150".
        val intervalosStr = intervalos.entries.joinToString("|") {
            "${it.key}:${it.value.first},${it.value.second}"
        }

        // apply() writes asynchronously; the in-memory maps are the source of truth meanwhile.
        prefs.edit()
            .putString("eventos", eventosStr)
            .putString("usados", usadosStr)
            .putString("intervalos", intervalosStr)
            .putString("nomeEvento", nomeEventoAtual)
            .apply()
    }

    private fun carregar() {
        val eventosStr = prefs.getString("eventos", "") ?: ""
        val usadosStr = prefs.getString("usados", "") ?: ""
        // Falls back to "SEM EVENTO" when no name was ever saved.
        nomeEventoAtual = prefs.getString("nomeEvento", "SEM EVENTO") ?: "SEM EVENTO"

        eventos.clear()
        usados.clear()

        if (eventosStr.isNotEmpty()) {
            eventosStr.split("|").forEach {
                if (it.contains(":")) {
                    // Splits at the last colon, so a category name containing ":" keeps its full
                    // name.
                    eventos[it.substringBeforeLast(":")] = it.substringAfterLast(":").toInt()
                }
            }
        }

        if (usadosStr.isNotEmpty()) {
            usadosStr.split("|").forEach {
                if (it.contains(":")) {
                    // The empty-string filter handles categories saved with no used numbers,
                    // "VIP:" giving an empty set.
                    usados[it.substringBeforeLast(":")] = it.substringAfterLast(":").split(",")
                        .filter { x -> x.isNotEmpty() }
                        .map { x -> x.toInt() }
                        .toMutableSet()
                }
            }
        }

        // Parsed the same way, with the last colon separating the name from "start,end".
        prefs.getString("intervalos", "")?.split("|")?.forEach {
            if (it.contains(":")) {
                val p = it.substringAfterLast(":").split(",")
                intervalos[it.substringBeforeLast(":")] = Pair(p[0].toInt(), p[1].toInt())
            }
        }
    }

    private fun pedirPermissao() {
        // Asks for external storage write access, which exportarRelatorio relies on for the
        // Downloads folder.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(android.Manifest.permission.WRITE_EXTERNAL_STORAGE),
                1
            )
        }
    }

    private fun exportarRelatorio() {
        try {
            // The timestamp in the file name keeps each export separate, e.g.
            // relatorio_20240101_093000.txt.
            val sdf = java.text.SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())
            val nomeArquivo = "relatorio_${sdf.format(java.util.Date())}.txt"

            val file = File(
                android.os.Environment.getExternalStoragePublicDirectory(
                    android.os.Environment.DIRECTORY_DOWNLOADS
                ),
                nomeArquivo
            )

            val texto = StringBuilder()
            texto.append("EVENTO: $nomeEventoAtual\n\n")

            // Iterates in insertion order, matching the order categories were created.
            for ((categoria, total) in eventos) {
                val usadosSet = usados[categoria] ?: mutableSetOf()
                texto.append("CATEGORIA: $categoria\n")
                texto.append("USADOS: ${usadosSet.size} / $total\n")
                texto.append("LISTA:\n")
                for (num in usadosSet.sorted()) {
                    // Pads to four digits, 7 becomes 0007; larger numbers keep all their digits.
                    val formatado = "%04d".format(num)
                    texto.append("$categoria-$formatado\n")
                }
                texto.append("\n----------------------\n\n")
            }

            file.writeText(texto.toString())

            AlertDialog.Builder(this)
                .setTitle("Relatório salvo")
                .setMessage("Arquivo salvo em Downloads.")
                .setPositiveButton("ABRIR") { _, _ ->
                    val uri = androidx.core.content.FileProvider.getUriForFile(
                        this,
                        "${packageName}.provider",
                        file
                    )

                    val intent = Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "text/plain")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

                    startActivity(intent)
                }
                .setNegativeButton("OK", null)
                .show()

        } catch (e: Exception) {
            // Any failure in building, writing or opening the file shows a single generic message.
            mostrar("Erro ao exportar")
        }
    }

    private fun compartilharRelatorio() {

        val pasta = android.os.Environment.getExternalStoragePublicDirectory(
            android.os.Environment.DIRECTORY_DOWNLOADS
        )

        // Picks the newest export by modification time; with no folder or no matching file it
        // returns without any message.
        val file = pasta.listFiles { _, nome -> nome.startsWith("relatorio_") }?.maxByOrNull {
            it.lastModified()
        } ?: return

        val uri = androidx.core.content.FileProvider.getUriForFile(
            this,
            "${packageName}.provider",
            file
        )

        // The file is sent as a stream extra with read permission granted to the chosen app.
        val intent = Intent(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

        startActivity(Intent.createChooser(intent, "Compartilhar relatório"))
    }

    private fun sucesso(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        // Accept tone lasts 200 ms; the error tone in erro() lasts 300 ms.
        toneOk.startTone(ToneGenerator.TONE_PROP_ACK, 200)
    }

    private fun erro(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        toneErro.startTone(ToneGenerator.TONE_SUP_ERROR, 300)
    }

    private fun mostrar(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
    }

    private fun mostrarIngressosUtilizados() {
        val texto = StringBuilder()

        // Empty only before any category or scan exists, since creating a category already adds an
        // empty set.
        if (usados.isEmpty()) {
            texto.append("Nenhum ingresso utilizado ainda.")
        } else {
            // Iterates in usados insertion order, which can include categories that came only from
            // the remote listener.
            for ((categoria, listaUsados) in usados) {
                texto.append("CATEGORIA: $categoria\n")

                if (listaUsados.isEmpty()) {
                    texto.append("Nenhum utilizado\n\n")
                } else {
                    for (num in listaUsados.sorted()) {
                        val formatado = "%04d".format(num)
                        texto.append("$categoria-$formatado\n")
                    }
                    texto.append("\n")
                }

                texto.append("----------------------\n\n")
            }
        }

        AlertDialog.Builder(this)
            .setTitle("INGRESSOS UTILIZADOS")
            .setMessage(texto.toString())
            .setPositiveButton("OK", null)
            .show()
    }
}
