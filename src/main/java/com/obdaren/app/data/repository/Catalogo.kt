/*
 * Keeps a local SQLite copy of the Xtream catalog and of per-profile favorites. Banco.substituir
 * rewrites the four catalog tables in one transaction, storing each item as Gson JSON beside the
 * id, grupo, nome and ordem columns. The Catalogo subclasses filter or sort on those columns and
 * rebuild items from the JSON with the same Gson instance. FavoritosDao works on its own favoritos
 * table, keyed by profile, type and content id. Every DAO query and write runs on Dispatchers.IO,
 * while substituir runs on the caller's thread.
 */
package com.obdaren.app.data.repository

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.obdaren.app.data.api.HttpClient
import com.obdaren.app.data.model.CanalEntity
import com.obdaren.app.data.model.CategoriaEntity
import com.obdaren.app.data.model.FavoritoEntity
import com.obdaren.app.data.model.FilmeEntity
import com.obdaren.app.data.model.SerieEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Banco SQLite do catálogo. Cada tabela do catálogo guarda o item em JSON e as colunas das consultas:
 * id, grupo (categoria do item; o tipo, para as categorias), nome e ordem (data de adição).
 */
class Banco(context: Context) : SQLiteOpenHelper(context, "catalogo.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        // Every catalog table gets the same five columns, in the order that the INSERT in
        // substituir binds them. There is no key or index, so duplicate ids are stored exactly as
        // given.
        for (t in TABELAS) db.execSQL("CREATE TABLE $t (id TEXT, grupo TEXT, nome TEXT, ordem INTEGER, json TEXT)")
        // The composite primary key allows one row per profile, type and content; adicionar relies
        // on it to replace instead of duplicating.
        db.execSQL("CREATE TABLE favoritos (perfil TEXT, tipo TEXT, content_id TEXT, nome TEXT, capa TEXT, PRIMARY KEY (perfil, tipo, content_id))")
    }

    override fun onUpgrade(db: SQLiteDatabase, antiga: Int, nova: Int) {}

    /** Troca todo o conteúdo das tabelas do catálogo de uma vez. */
    fun substituir(categorias: List<CategoriaEntity>, canais: List<CanalEntity>, filmes: List<FilmeEntity>, series: List<SerieEntity>) {
        val db = writableDatabase
        // If any insert throws, endTransaction runs without setTransactionSuccessful and rolls
        // back, so the previous catalog stays whole.
        db.beginTransaction()
        try {
            // gravar empties the table and inserts the items in list order. linha supplies the
            // four query columns, and the item's JSON is appended as the fifth value.
            fun <T : Any> gravar(tabela: String, itens: List<T>, linha: (T) -> List<Any?>) {
                db.delete(tabela, null, null)
                // One compiled statement is reused for every row of the table.
                val ins = db.compileStatement("INSERT INTO $tabela VALUES (?, ?, ?, ?, ?)")
                for (item in itens) {
                    // Bind indexes are 1-based, hence i + 1. Only Long goes through bindLong, so
                    // an Int id such as stream 101 is stored as the text "101", which matches the
                    // id.toString() argument used in primeiro.
                    ins.clearBindings()
                    (linha(item) + HttpClient.gson.toJson(item)).forEachIndexed { i, v ->
                        when (v) { null -> ins.bindNull(i + 1); is Long -> ins.bindLong(i + 1, v); else -> ins.bindString(i + 1, v.toString()) }
                    }
                    ins.executeInsert()
                }
                ins.close()
            }
            // For categories, grupo holds the tipo, so porCategoria on this table filters by
            // "live", "vod" or "series".
            gravar("categorias", categorias) { listOf(it.categoryId, it.tipo, it.categoryName, 0L) }
            gravar("canais", canais) { listOf(it.streamId, it.categoryId, it.name, 0L) }
            // ordem is the parsed added value: "1700000000" gives 1700000000, while null or
            // non-numeric text gives 0, which sends that film to the end of recentes.
            gravar("filmes", filmes) { listOf(it.streamId, it.categoryId, it.name, it.added?.toLongOrNull() ?: 0L) }
            // Series use lastModified the same way.
            gravar("series", series) { listOf(it.seriesId, it.categoryId, it.name, it.lastModified?.toLongOrNull() ?: 0L) }
            // The transaction is marked successful only after all four tables are written.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /**
         * onCreate creates one table per name; the names must match the literals passed to gravar
         * and to the DAO constructors.
         */
        val TABELAS = listOf("categorias", "canais", "filmes", "series")
    }
}

/** Consultas comuns a uma tabela do catálogo (na ordem da lista do servidor). */
open class Catalogo<T>(protected val banco: Banco, private val tabela: String, private val classe: Class<T>) {

    /**
     * Only the json column is read. The default rowid order equals insertion order, which is the
     * server's list order as written by substituir. A null limite means no LIMIT.
     */
    protected suspend fun consultar(onde: String? = null, args: Array<String>? = null, ordem: String? = null, limite: Int? = null): List<T> =
        withContext(Dispatchers.IO) {
            // List(c.count) advances the cursor once per element; use closes the cursor even if
            // Gson throws.
            banco.readableDatabase.query(tabela, arrayOf("json"), onde, args, null, null, ordem ?: "rowid", limite?.toString()).use { c ->
                List(c.count) { c.moveToNext(); HttpClient.gson.fromJson(c.getString(0), classe) }
            }
        }

    suspend fun contar(): Int = withContext(Dispatchers.IO) { DatabaseUtils.queryNumEntries(banco.readableDatabase, tabela).toInt() }
    suspend fun todos() = consultar()
    suspend fun porCategoria(catId: String) = consultar("grupo = ?", arrayOf(catId))
    /**
     * This is a substring match. SQLite LIKE ignores case only for ASCII letters, and a % or _ in
     * texto acts as a wildcard.
     */
    suspend fun buscar(texto: String) = consultar("nome LIKE ?", arrayOf("%$texto%"))
    /**
     * The id is compared as text because substituir stored it with bindString.
     */
    protected suspend fun primeiro(id: Int) = consultar("id = ?", arrayOf(id.toString()), limite = 1).firstOrNull()
    /**
     * Channels and categories all have ordem 0, so only films and series get a meaningful order
     * here.
     */
    protected suspend fun recentes(n: Int) = consultar(ordem = "ordem DESC", limite = n)
    /**
     * Each call draws a new random order.
     */
    protected suspend fun sorteados(n: Int) = consultar(ordem = "RANDOM()", limite = n)
}

class CanaisDao(banco: Banco) : Catalogo<CanalEntity>(banco, "canais", CanalEntity::class.java)

class FilmesDao(banco: Banco) : Catalogo<FilmeEntity>(banco, "filmes", FilmeEntity::class.java) {
    suspend fun porId(id: Int) = primeiro(id)
    suspend fun adicionadosRecentemente(n: Int) = recentes(n)
    suspend fun aleatorios(n: Int) = sorteados(n)
}

class SeriesDao(banco: Banco) : Catalogo<SerieEntity>(banco, "series", SerieEntity::class.java) {
    suspend fun porId(id: Int) = primeiro(id)
    suspend fun adicionadasRecentemente(n: Int) = recentes(n)
    suspend fun aleatorias(n: Int) = sorteados(n)
}

/**
 * porTipo works because categories keep their tipo in the grupo column.
 */
class CategoriasDao(banco: Banco) : Catalogo<CategoriaEntity>(banco, "categorias", CategoriaEntity::class.java) {
    /** Categorias do tipo "live", "vod" ou "series". */
    suspend fun porTipo(tipo: String) = porCategoria(tipo)
}

/** Favoritos locais por perfil. */
class FavoritosDao(private val banco: Banco) {

    /**
     * Favorites come back in insertion order for that profile and type.
     */
    suspend fun porTipo(perfilId: String, tipo: String): List<FavoritoEntity> = withContext(Dispatchers.IO) {
        banco.readableDatabase.query("favoritos", arrayOf("perfil", "tipo", "content_id", "nome", "capa"),
            "perfil = ? AND tipo = ?", arrayOf(perfilId, tipo), null, null, "rowid").use { c ->
            List(c.count) { c.moveToNext(); FavoritoEntity(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4)) }
        }
    }

    suspend fun ehFavorito(perfilId: String, tipo: String, contentId: String): Boolean = withContext(Dispatchers.IO) {
        DatabaseUtils.queryNumEntries(banco.readableDatabase, "favoritos",
            "perfil = ? AND tipo = ? AND content_id = ?", arrayOf(perfilId, tipo, contentId)) > 0
    }

    suspend fun adicionar(f: FavoritoEntity) {
        withContext(Dispatchers.IO) {
            val v = ContentValues().apply {
                put("perfil", f.perfilId); put("tipo", f.tipo); put("content_id", f.contentId); put("nome", f.nome); put("capa", f.capa)
            }
            // REPLACE deletes the old row and inserts a new one, so re-adding updates nome and
            // capa and moves the item to the end of porTipo.
            banco.writableDatabase.insertWithOnConflict("favoritos", null, v, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    suspend fun remover(perfilId: String, tipo: String, contentId: String) {
        withContext(Dispatchers.IO) {
            // Deleting an absent favorite removes nothing and raises no error.
            banco.writableDatabase.delete("favoritos", "perfil = ? AND tipo = ? AND content_id = ?", arrayOf(perfilId, tipo, contentId))
        }
    }
}
