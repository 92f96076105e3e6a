/*
 * Migration producer that only requires its argument to be a Context and returns the shared empty
 * immutable list; instance is a ready-made one-argument function of it.
 */
package datastore;

import lists.ImmutableEmptyList;

import functions.UnaryFunction;

import runtime.Checks;
import runtime.FunctionBase;

import android.content.Context;

public final class EmptyMigrations extends FunctionBase implements UnaryFunction {
    public static final EmptyMigrations instance = new EmptyMigrations(1);

    public EmptyMigrations(int arity) {
        super(arity);
    }

    @Override
    public final Object invoke(Object obj) {
        Checks.requireParam("", (Context) obj);
        return ImmutableEmptyList.INSTANCE;
    }
}
