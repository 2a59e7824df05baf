/*
 * Passes daily usage reads and counter increments for the device straight to the repository it
 * inherits from RepositoryHolder, adding no logic of its own.
 */
package jp.co.draratro.mc.musicpro.data.model;

import jp.co.draratro.mc.musicpro.base.RepositoryHolder;
import jp.co.draratro.mc.musicpro.data.ProjectStore;
import jp.co.draratro.mc.musicpro.idd.MonthlyUsageRecord;

public class DeviceModel extends RepositoryHolder {

    public DeviceModel(ProjectStore projectStore) {
        super(projectStore);
    }

    public MonthlyUsageRecord getDailyUsageStats(long time) {
        return repository.getDailyUsageStats(time);
    }

    public void incrementDailyCount(String columnName) {
        repository.incrementDailyCount(columnName);
    }
}
