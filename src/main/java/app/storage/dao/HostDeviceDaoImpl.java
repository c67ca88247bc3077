/*
 * Writes host device rows through Room. The constructor builds an insert-or-replace adapter and a
 * delete-by-address adapter over the hostDevice table, and insert wraps the insertion adapter in a
 * transaction. The entity's hostAddress field maps to the address column, and each nullable field
 * is bound as SQL NULL when absent.
 */
package app.storage.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.core.HostDeviceEntity;

public final class HostDeviceDaoImpl implements HostDeviceDao {
  public final RoomDatabase __db;

  /**
   * Binds hostAddress, name and parentDeviceAddress to the address, name and parentDeviceAddress
   * columns in that order.
   */
  public final EntityInsertionAdapter<HostDeviceEntity> __insertionAdapterOfHostDeviceEntity;

  public final EntityDeletionOrUpdateAdapter<HostDeviceEntity> __deletionAdapterOfHostDeviceEntity;

  public HostDeviceDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHostDeviceEntity = new EntityInsertionAdapter<HostDeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // When the address clashes with an existing key, the whole row is replaced, so a null name
        // or parent in the new entity clears the stored one.
        return "INSERT OR REPLACE INTO `hostDevice` (`address`,`name`,`parentDeviceAddress`) VALUES (?,?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final HostDeviceEntity value) {
        if (value.hostAddress == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.hostAddress);
        }
        if (value.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.name);
        }
        if (value.parentDeviceAddress == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.parentDeviceAddress);
        }
      }
    };
    this.__deletionAdapterOfHostDeviceEntity = new EntityDeletionOrUpdateAdapter<HostDeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // Deletion matches on hostAddress only, and a null address matches nothing.
        return "DELETE FROM `hostDevice` WHERE `address` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final HostDeviceEntity value) {
        if (value.hostAddress == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.hostAddress);
        }
      }
    };
    // The update adapter is built but never kept
    new EntityDeletionOrUpdateAdapter<HostDeviceEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `hostDevice` SET `address` = ?,`name` = ?,`parentDeviceAddress` = ? WHERE `address` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final HostDeviceEntity value) {
        if (value.hostAddress == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.hostAddress);
        }
        if (value.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.name);
        }
        if (value.parentDeviceAddress == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.parentDeviceAddress);
        }
        if (value.hostAddress == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, value.hostAddress);
        }
      }
    };
  }

  public void insert(final HostDeviceEntity hostDevice) {
    // Room's check that this blocking call is not made from inside a coroutine-based transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfHostDeviceEntity.insert(hostDevice);
      // Success is marked only after the insert returns, so an exception skips this and
      // endTransaction then rolls the insert back.
      __db.setTransactionSuccessful();
    } finally {
      // Runs whether or not the insert succeeded, so the transaction is never left open.
      __db.endTransaction();
    }
  }
}
