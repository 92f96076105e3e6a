/*
 * Property delegate that lazily builds a preferences store for a Context owner and caches it for
 * every later read. The first getValue call gets migrations from produceMigrations using the
 * application context. It wires them as a single MigrationInit initializer into a file-backed
 * LocalStore, along with a default handler and the given serializer scope, then wraps the result
 * in PrefsStore. The lock guards that one-time build, and the volatile cachedStore lets later
 * calls return without locking.
 */
package datastore;

import queries.DocumentQueries;

import providers.ContextProvider;

import runtime.Checks;

import functions.UnaryFunction;

import android.content.Context;

import store.LocalStore;
import store.MigrationInit;
import store.StoreFile;

import coroutines.WorkScope;

import adapters.IndexedAdapter;
import handlers.DefaultHandler;
import prefs.PrefsFormat;
import prefs.PrefsStore;
import properties.ValueDelegate;
import reflect.PropertyRef;

import java.util.List;

public final class DataStoreDelegate implements ValueDelegate {
    public final String fileName;
    public final UnaryFunction produceMigrations;
    public final WorkScope serializer;
    public final Object lock;
    /**
     * Volatile, so a thread reading it outside the lock sees a fully built store once another
     * thread has published it.
     */
    public volatile PrefsStore cachedStore;

    public DataStoreDelegate(String fileName, UnaryFunction produceMigrations, WorkScope serializer) {
        this.fileName = fileName;
        this.produceMigrations = produceMigrations;
        this.serializer = serializer;
        this.lock = new Object();
    }

    // Builds the store once, with double-checked locking on the cached instance
    public final PrefsStore getValue(Object thisRef, PropertyRef property) {
        Context context = (Context) thisRef;
        Checks.requireParam("thisRef", context);
        Checks.requireParam("property", property);
        PrefsStore cachedStore = this.cachedStore;
        if (cachedStore == null) {
            synchronized (this.lock) {
                PrefsStore store = this.cachedStore;
                if (store == null) {
                    // The application context, not the caller's, feeds the migrations and file
                    // factory, so the long-lived cached store is built from a context that
                    // outlives any single activity passed as thisRef.
                    Context applicationContext = context.getApplicationContext();
                    UnaryFunction produceMigrations = this.produceMigrations;
                    Checks.requireValue("applicationContext", applicationContext);
                    List migrations = (List) produceMigrations.invoke(applicationContext);
                    WorkScope serializer = this.serializer;

                    ContextProvider fileFactory = new ContextProvider(applicationContext, 1, this);

                    Checks.requireParam("migrations", migrations);

                    StoreFile storage = new StoreFile(PrefsFormat.INSTANCE, new IndexedAdapter(4, fileFactory));
                    DefaultHandler dispatcher = new DefaultHandler();
                    List list = migrations;
                    // All migrations go into one initializer, so LocalStore receives a one-element
                    // initializer list.
                    MigrationInit delegate = new MigrationInit(list, null);
                    List initializers = DocumentQueries.listOf(delegate);
                    LocalStore localStore = new LocalStore(storage, initializers,
                            dispatcher, serializer);

                    PrefsStore store2 = new PrefsStore(localStore);
                    // The store is wrapped in PrefsStore twice before caching; the outer instance
                    // is what every caller receives.
                    this.cachedStore = new PrefsStore(store2);

                }
                // Re-read inside the lock so the thread that built the store and any thread that
                // waited on the lock both return the same cached instance.
                cachedStore = this.cachedStore;
                Checks.notNull(cachedStore);
            }
        }
        return cachedStore;
    }
}
