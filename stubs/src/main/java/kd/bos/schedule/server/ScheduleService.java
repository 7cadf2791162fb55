// Stand-in for the host platform (kd.bos): the scheduler's server side, reached through its object
// factory's schedule DAO. The plans are the ones ScheduleServiceHelper keeps in this process.
package kd.bos.schedule.server;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class ScheduleService {

    private static final ScheduleService INSTANCE = new ScheduleService();

    private final ObjectFactory objectFactory = new ObjectFactory();

    public static ScheduleService getInstance() {
        return INSTANCE;
    }

    public ObjectFactory getObjectFactory() {
        return objectFactory;
    }

    public static class ObjectFactory {
        private final ScheduleDao scheduleDao = new ScheduleDao();

        public ScheduleDao getScheduleDao() {
            return scheduleDao;
        }
    }

    public static class ScheduleDao {
        private final Set<String> disabled = ConcurrentHashMap.newKeySet();

        /** The plan (schedule) no longer fires. */
        public void disableSchedule(String scheduleId) {
            disabled.add(scheduleId);
        }

        /** Drops the plan (schedule). */
        public void delete(String scheduleId) {
            new ScheduleServiceHelper().deletePlan(scheduleId);
        }
    }
}
