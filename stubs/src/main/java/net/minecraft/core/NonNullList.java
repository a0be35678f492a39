// Stand-in for Minecraft's NonNullList: a list that holds no nulls, optionally of a fixed size.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

public class NonNullList<E> extends ArrayList<E> {
    private NonNullList() {}

    public static <E> NonNullList<E> create() {
        return new NonNullList<>();
    }

    /**
     * Minecraft keeps this list at this size, and clear refills it with fill; this one grows, and
     * clear empties it.
     */
    public static <E> NonNullList<E> withSize(int size, E fill) {
        NonNullList<E> list = new NonNullList<>();
        for (int i = 0; i < size; i++) list.add(Objects.requireNonNull(fill));
        return list;
    }

    @SafeVarargs
    public static <E> NonNullList<E> of(E fill, E... values) {
        NonNullList<E> list = new NonNullList<>();
        list.addAll(Arrays.asList(values));
        return list;
    }

    @Override
    public boolean add(E value) {
        return super.add(Objects.requireNonNull(value));
    }

    @Override
    public E set(int index, E value) {
        return super.set(index, Objects.requireNonNull(value));
    }
}
