package com.example.floatingqa.data;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the ai_answer_cache table. Every method runs through CoroutinesRoom.execute, so
 * callers suspend and the database work runs off the calling thread.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AiAnswerDao_Impl implements AiAnswerDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<AiAnswerCache> __insertionAdapterOfAiAnswerCache;

  private final SharedSQLiteStatement __preparedStmtOfPruneOlderThan;

  public AiAnswerDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAiAnswerCache = new EntityInsertionAdapter<AiAnswerCache>(__db) {
      @Override
      @NonNull
      protected String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a fresh rowid. Any nonzero id
        // targets that exact row. OR REPLACE deletes a conflicting row and inserts this one
        // instead of failing.
        return "INSERT OR REPLACE INTO `ai_answer_cache` (`id`,`key_hash`,`question_norm`,`answer`,`provider`,`created_at`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          final AiAnswerCache entity) {
        // The id is always bound as a long, so 0 is the only way to ask for a new row. A negative
        // or other nonzero id is stored as given.
        statement.bindLong(1, entity.getId());
        if (entity.getKeyHash() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getKeyHash());
        }
        if (entity.getQuestionNorm() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getQuestionNorm());
        }
        if (entity.getAnswer() == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.getAnswer());
        }
        if (entity.getProvider() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getProvider());
        }
        // created_at is the column pruneOlderThan compares against, so it must share units with
        // the ts passed there.
        statement.bindLong(6, entity.getCreatedAt());
      }
    };
    this.__preparedStmtOfPruneOlderThan = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // Strict less-than, so a row whose created_at equals ts survives pruning.
        final String _query = "DELETE FROM ai_answer_cache WHERE created_at < ?";
        return _query;
      }
    };
  }

  @Override
  public Object upsert(final AiAnswerCache item, final Continuation<? super Unit> $completion) {
    // The true flag marks this as a write. The explicit transaction below commits only if
    // setTransactionSuccessful runs; an exception from insert rolls back.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfAiAnswerCache.insert(item);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object pruneOlderThan(final long ts, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement object is shared across calls. It is released in the outer finally, so it
        // goes back even if the transaction throws.
        final SupportSQLiteStatement _stmt = __preparedStmtOfPruneOlderThan.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, ts);
        try {
          __db.beginTransaction();
          try {
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
            return Unit.INSTANCE;
          } finally {
            __db.endTransaction();
          }
        } finally {
          __preparedStmtOfPruneOlderThan.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getByKey(final String keyHash, final Continuation<? super AiAnswerCache> $completion) {
    // Without ORDER BY, LIMIT 1 picks an unspecified row if several share a key_hash. With no
    // match, the method returns null.
    final String _sql = "SELECT * FROM ai_answer_cache WHERE key_hash = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null keyHash binds NULL. In SQL, key_hash = NULL is never true, so this lookup always
    // yields null.
    if (keyHash == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyHash);
    }
    // The signal lets coroutine cancellation abort the running query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // The false flag marks a read with no transaction of its own.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AiAnswerCache>() {
      @Override
      @Nullable
      public AiAnswerCache call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Columns are looked up by name because of SELECT *. A missing column throws rather than
          // reading the wrong index.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKeyHash = CursorUtil.getColumnIndexOrThrow(_cursor, "key_hash");
          final int _cursorIndexOfQuestionNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "question_norm");
          final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
          final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final AiAnswerCache _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            // id and created_at are read as longs with no null check. A NULL there would come back
            // as 0.
            _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpKeyHash;
                        if (_cursor.isNull(_cursorIndexOfKeyHash)) {
                          _tmpKeyHash = null;
                        } else {
                          _tmpKeyHash = _cursor.getString(_cursorIndexOfKeyHash);
                        }
                        final String _tmpQuestionNorm;
                        if (_cursor.isNull(_cursorIndexOfQuestionNorm)) {
                          _tmpQuestionNorm = null;
                        } else {
                          _tmpQuestionNorm = _cursor.getString(_cursorIndexOfQuestionNorm);
                        }
                        final String _tmpAnswer;
                        if (_cursor.isNull(_cursorIndexOfAnswer)) {
                          _tmpAnswer = null;
                        } else {
                          _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
                        }
                        final String _tmpProvider;
                        if (_cursor.isNull(_cursorIndexOfProvider)) {
                          _tmpProvider = null;
                        } else {
                          _tmpProvider = _cursor.getString(_cursorIndexOfProvider);
                        }
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        _result = new AiAnswerCache(_tmpId,_tmpKeyHash,_tmpQuestionNorm,_tmpAnswer,_tmpProvider,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor is closed before the query object is released back to its pool. Neither may
          // be used after this block.
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getById(final long id, final Continuation<? super AiAnswerCache> $completion) {
    final String _sql = "SELECT * FROM ai_answer_cache WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<AiAnswerCache>() {
      @Override
      @Nullable
      public AiAnswerCache call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final int _cursorIndexOfKeyHash = CursorUtil.getColumnIndexOrThrow(_cursor, "key_hash");
          final int _cursorIndexOfQuestionNorm = CursorUtil.getColumnIndexOrThrow(_cursor, "question_norm");
          final int _cursorIndexOfAnswer = CursorUtil.getColumnIndexOrThrow(_cursor, "answer");
          final int _cursorIndexOfProvider = CursorUtil.getColumnIndexOrThrow(_cursor, "provider");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "created_at");
          final AiAnswerCache _result;
          if (_cursor.moveToFirst()) {
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
                        final String _tmpKeyHash;
                        if (_cursor.isNull(_cursorIndexOfKeyHash)) {
                          _tmpKeyHash = null;
                        } else {
                          _tmpKeyHash = _cursor.getString(_cursorIndexOfKeyHash);
                        }
                        final String _tmpQuestionNorm;
                        if (_cursor.isNull(_cursorIndexOfQuestionNorm)) {
                          _tmpQuestionNorm = null;
                        } else {
                          _tmpQuestionNorm = _cursor.getString(_cursorIndexOfQuestionNorm);
                        }
                        final String _tmpAnswer;
                        if (_cursor.isNull(_cursorIndexOfAnswer)) {
                          _tmpAnswer = null;
                        } else {
                          _tmpAnswer = _cursor.getString(_cursorIndexOfAnswer);
                        }
                        final String _tmpProvider;
                        if (_cursor.isNull(_cursorIndexOfProvider)) {
                          _tmpProvider = null;
                        } else {
                          _tmpProvider = _cursor.getString(_cursorIndexOfProvider);
                        }
                        final long _tmpCreatedAt;
                        _tmpCreatedAt = _cursor.getLong(_cursorIndexOfCreatedAt);
                        _result = new AiAnswerCache(_tmpId,_tmpKeyHash,_tmpQuestionNorm,_tmpAnswer,_tmpProvider,_tmpCreatedAt);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  @Override
  public Object getAllNorm(final Continuation<? super List<AiCacheNorm>> $completion) {
    final String _sql = "SELECT id, question_norm FROM ai_answer_cache";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<AiCacheNorm>>() {
      @Override
      @NonNull
      public List<AiCacheNorm> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // An empty table yields an empty list, never null.
          final List<AiCacheNorm> _result = new ArrayList<AiCacheNorm>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final long _tmpId;
            // Indices 0 and 1 follow the SELECT list order of id, question_norm. Reordering that
            // list requires changing these reads.
            _tmpId = _cursor.getLong(0);
            final String _tmpQuestionNorm;
            if (_cursor.isNull(1)) {
              _tmpQuestionNorm = null;
            } else {
              _tmpQuestionNorm = _cursor.getString(1);
            }
            _result.add(new AiCacheNorm(_tmpId,_tmpQuestionNorm));
          }
          return _result;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // This DAO needs no type converters.
  @NonNull
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
