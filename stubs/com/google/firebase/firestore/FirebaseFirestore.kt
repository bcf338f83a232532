// Stand-in for Firebase Firestore (not served here): an in-process store that stands for the
// Firestore server. Collections of documents with generated ids; add, update, delete; queries that
// filter, order and limit. Results come back as play-services Tasks, completed through the main
// looper like the real client's.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.firebase.StandInContext
import java.util.UUID

class FirebaseFirestoreException(message: String) : Exception(message)

class FirebaseFirestoreSettings private constructor(val isPersistenceEnabled: Boolean) {
    class Builder {
        private var persistenceEnabled = true
        fun setPersistenceEnabled(enabled: Boolean): Builder = apply { persistenceEnabled = enabled }
        fun build() = FirebaseFirestoreSettings(persistenceEnabled)
    }
}

class FirebaseFirestore private constructor() {
    /** The server's data: collection name -> document id -> fields. */
    internal val collections = mutableMapOf<String, MutableMap<String, MutableMap<String, Any?>>>()
    /**
     * The settings are stored but never read, so persistence has no effect and they can be set at
     * any time, whereas the real client throws if settings change after first use.
     */
    private var settings = FirebaseFirestoreSettings.Builder().build()

    fun setFirestoreSettings(settings: FirebaseFirestoreSettings) {
        this.settings = settings
    }

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    internal fun documents(collection: String) = collections.getOrPut(collection) { linkedMapOf() }

    companion object {
        private val theInstance by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance() = theInstance

        /** Firestore keeps integers as 64-bit numbers. */
        internal fun normalize(value: Any?): Any? = when (value) {
            is Int, is Short, is Byte -> (value as Number).toLong()
            else -> value
        }
    }
}

class DocumentReference internal constructor(
    private val db: FirebaseFirestore,
    private val collection: String,
    val id: String
) {
    /**
     * A key such as "a.b" is stored as one flat field here, while Firestore's update reads dots as
     * a path into nested maps.
     */
    fun update(data: Map<String, Any>): Task<Void?> = StandInContext.answer {
        val fields = db.documents(collection)[id] ?: throw FirebaseFirestoreException("NOT_FOUND: $collection/$id")
        data.forEach { (key, value) -> fields[key] = FirebaseFirestore.normalize(value) }
        null
    }

    fun delete(): Task<Void?> = StandInContext.answer {
        db.documents(collection).remove(id)
        null
    }
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, private val fields: Map<String, Any?>?) {
    val id: String get() = reference.id
    /**
     * Fields holding null are dropped from this map, whereas Firestore's data keeps them with null
     * values.
     */
    val data: Map<String, Any>?
        get() = fields?.filterValues { it != null }?.mapValues { it.value!! }

    fun getLong(field: String): Long? = (fields?.get(field) as? Number)?.toLong()
}

class QuerySnapshot internal constructor(val documents: MutableList<DocumentSnapshot>)

open class Query internal constructor(
    internal val db: FirebaseFirestore,
    internal val collection: String,
    private val filters: List<(Map<String, Any?>) -> Boolean>,
    private val order: Pair<String, Direction>?,
    private val limit: Long?
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun copy(
        filter: ((Map<String, Any?>) -> Boolean)? = null,
        order: Pair<String, Direction>? = this.order,
        limit: Long? = this.limit
    ) = Query(db, collection, if (filter == null) filters else filters + filter, order, limit)

    fun whereEqualTo(field: String, value: Any?) =
        copy(filter = { it.containsKey(field) && compare(it[field], FirebaseFirestore.normalize(value)) == 0 })

    fun whereGreaterThanOrEqualTo(field: String, value: Any) =
        copy(filter = { doc -> compare(doc[field], value)?.let { it >= 0 } ?: false })

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = copy(order = field to direction)

    fun limit(limit: Long) = copy(limit = limit)

    fun get(): Task<QuerySnapshot> = StandInContext.answer {
        var matches = db.documents(collection).entries.filter { entry -> filters.all { it(entry.value) } }
        order?.let { (field, direction) ->
            // Documents lacking the ordered field are left out, as Firestore does.
            matches = matches.filter { it.value[field] != null }
                .sortedWith { a, b -> compare(a.value[field], b.value[field]) ?: 0 }
            if (direction == Direction.DESCENDING) matches = matches.reversed()
        }
        limit?.let { matches = matches.take(it.toInt()) }
        QuerySnapshot(matches.map {
            DocumentSnapshot(DocumentReference(db, collection, it.key), HashMap(it.value))
        }.toMutableList())
    }

    private companion object {
        /** Numbers compare by value whatever their boxed type; other values of one type compare naturally. */
        @Suppress("UNCHECKED_CAST")
        fun compare(a: Any?, b: Any?): Int? = when {
            a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
            a == null || b == null -> if (a == b) 0 else null
            a is Comparable<*> && a.javaClass == b.javaClass -> (a as Comparable<Any>).compareTo(b)
            else -> if (a == b) 0 else null
        }
    }
}

class CollectionReference internal constructor(db: FirebaseFirestore, collection: String) :
    Query(db, collection, emptyList(), null, null) {

    fun add(data: Map<String, Any>): Task<DocumentReference> = StandInContext.answer {
        // Ids are 20 hex digits cut from a UUID, while Firestore's automatic ids are 20 characters
        // drawn from letters and digits.
        val id = UUID.randomUUID().toString().replace("-", "").take(20)
        db.documents(collection)[id] = data.mapValuesTo(linkedMapOf()) { FirebaseFirestore.normalize(it.value) }
        DocumentReference(db, collection, id)
    }
}
