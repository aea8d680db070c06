/*
 * Hands out three shared Gson instances, each built on first use: a default one, one for outgoing
 * serialization that flattens EventData, and one that only adds the key-sorting factory. The
 * factory wraps the adapter of every type it is asked for. Writing turns the value into a JSON
 * tree and passes it to SortedJsonWriter, while reading goes straight to the wrapped adapter.
 */
package io.meltavan.sdk.tools

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.TypeAdapter
import com.google.gson.TypeAdapterFactory
import com.google.gson.reflect.TypeToken
import com.google.gson.stream.JsonReader
import com.google.gson.stream.JsonWriter
import io.meltavan.sdk.services.events.EventDataSerializer
import unnamed.EventData
import unnamed.SortedJsonWriter

object GsonProvider {
    private val defaultGsonLazy = lazy { createDefaultGson() }
    fun getGson(): Gson = defaultGsonLazy.value

    internal fun createDefaultGson(): Gson {
        return GsonBuilder().create()
    }

    private val serializerGsonLazy = lazy { createSerializerGson() }
    val serializerGson: Gson get() = serializerGsonLazy.value
    /**
     * This function is public and builds a new instance on each call, whereas serializerGson
     * reuses one.
     */
    fun createSerializerGson(): Gson {
        // The factory is registered after the EventData adapter, and Gson consults later
        // registrations first. So for EventData the factory's delegate is EventDataSerializer.
        return GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapter(EventData::class.java, EventDataSerializer)
            .registerTypeAdapterFactory(SortedKeysAdapterFactory)
            .create()
    }

    private val sortedKeysGsonLazy = lazy { createSortedGson() }
    internal val sortedKeysGson: Gson get() = sortedKeysGsonLazy.value
    private fun createSortedGson(): Gson {
        return GsonBuilder()
            .disableHtmlEscaping()
            .registerTypeAdapterFactory(SortedKeysAdapterFactory)
            .create()
    }

    object SortedKeysAdapterFactory : TypeAdapterFactory {
        override fun <T> create(gson: Gson, type: TypeToken<T>): TypeAdapter<T>? {
            // This skips the factory itself and returns the next adapter for the type, so the
            // wrapper never wraps itself.
            val delegateAdapter = gson.getDelegateAdapter(this, type)

            return object : TypeAdapter<T>() {
                private val delegate = delegateAdapter

                override fun read(reader: JsonReader): T? = delegate.read(reader)

                override fun write(out: JsonWriter, value: T?) {
                    val tree = delegate.toJsonTree(value)
                    SortedJsonWriter.writeElement(out, tree)
                }
            }
        }
    }
}
