/*
 * Declares a storage contract in which every operation names a Table. Rows are written as
 * ContentValues, read back whole, filtered by column and where lists or by id, counted, and
 * deleted by id, id list or where clause with arguments; getById may return null.
 */
package com.raltatia;

import android.content.ContentValues;

import java.util.List;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EntityRepository {

    void insert(@NotNull Table table, @NotNull ContentValues values);

    @NotNull
    List queryAll(@NotNull Table table);


    @NotNull
    List queryFilteredUntyped(@NotNull Table table, @NotNull List columns, @NotNull List whereClauses);


    int countAll(@NotNull Table<?> table);

    int deleteById(@NotNull Table<?> table, long id);

    int deleteByIds(@NotNull Table<?> table, @NotNull List<Long> ids);


    long insertOrUpdate(@NotNull Table<?> table, @NotNull ContentValues values, long id);


    @Nullable
    <T> T getById(@NotNull Table<T> table, long id);




    /**
     * Static holder that lets the filtered query be called with the repository passed in
     * explicitly; the result is whatever queryFiltered returns for the given table.
     */
    final class EntityRepositoryDefaults {
        // Queries with empty column and where lists.
        public static List queryFilteredDefaults(EntityRepository repository, Table table, List columns, List whereClauses, int mask, Object obj) {
            return repository.queryFiltered(table, CollectionsKt.emptyList(), CollectionsKt.emptyList());
        }
    }
    @NotNull
    <T> List<T> queryFiltered(@NotNull Table<T> table, @NotNull List<String> columns, @NotNull List<String> whereClauses);

    int deleteWhere(@NotNull Table<?> table, @NotNull String where, @NotNull List<String> args);

}
