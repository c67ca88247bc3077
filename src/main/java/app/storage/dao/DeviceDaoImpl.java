/*
 * Builds three reusable Room statement adapters over the device table, keyed by address:
 * insert-or-replace, delete and update. Each adapter binds a DeviceEntity's fields to its
 * placeholders, with null strings bound as SQL NULL. The adapters are exposed as fields, and the
 * class adds no methods of its own.
 */
package app.storage.dao;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.core.DeviceEntity;

public final class DeviceDaoImpl implements DeviceDao {
  public final RoomDatabase __db;

  public final EntityInsertionAdapter<DeviceEntity> __insertionAdapterOfDeviceEntity;

  public final EntityDeletionOrUpdateAdapter<DeviceEntity> __deletionAdapterOfDeviceEntity;

  public final EntityDeletionOrUpdateAdapter<DeviceEntity> __updateAdapterOfDeviceEntity;

  public DeviceDaoImpl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDeviceEntity = new EntityInsertionAdapter<DeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means an insert that clashes with an existing key, such as an address already
        // stored, replaces that row instead of failing.
        return "INSERT OR REPLACE INTO `device` (`address`,`name`) VALUES (?,?)";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DeviceEntity value) {
        if (value.address == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.address);
        }
        if (value.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.name);
        }
      }
    };
    this.__deletionAdapterOfDeviceEntity = new EntityDeletionOrUpdateAdapter<DeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // A null address binds NULL, and address = NULL matches no row, so such a delete removes
        // nothing.
        return "DELETE FROM `device` WHERE `address` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DeviceEntity value) {
        if (value.address == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.address);
        }
      }
    };
    this.__updateAdapterOfDeviceEntity = new EntityDeletionOrUpdateAdapter<DeviceEntity>(__db) {
      @Override
      public String createQuery() {
        // The address is bound both as the new value and as the lookup key, so the row is found by
        // the entity's current address and keeps it; only name actually changes. OR ABORT undoes
        // this statement on a constraint error.
        return "UPDATE OR ABORT `device` SET `address` = ?,`name` = ? WHERE `address` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final DeviceEntity value) {
        if (value.address == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, value.address);
        }
        if (value.name == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, value.name);
        }
        if (value.address == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, value.address);
        }
      }
    };
  }
}
