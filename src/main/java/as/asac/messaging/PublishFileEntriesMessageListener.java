/*
 * Publishes document library file versions whose scheduled publish time has passed, checking every
 * 15 minutes. activate builds a 15-minute interval trigger named after the class and registers
 * this listener with the scheduler on the scheduler dispatch destination; deactivate unregisters
 * it. On each trigger, doReceive queries versions that are in scheduled status and have a
 * lastPublishDate at or before the current time. It marks each one approved, stamps the status
 * date, clears lastPublishDate and saves it.
 */
package as.asac.messaging;

import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.document.library.kernel.service.DLFileVersionLocalService;
import com.liferay.portal.kernel.dao.orm.DynamicQuery;
import com.liferay.portal.kernel.dao.orm.RestrictionsFactoryUtil;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.messaging.BaseMessageListener;
import com.liferay.portal.kernel.messaging.DestinationNames;
import com.liferay.portal.kernel.messaging.Message;
import com.liferay.portal.kernel.module.framework.ModuleServiceLifecycle;
import com.liferay.portal.kernel.scheduler.SchedulerEngineHelper;
import com.liferay.portal.kernel.scheduler.SchedulerEntry;
import com.liferay.portal.kernel.scheduler.SchedulerEntryImpl;
import com.liferay.portal.kernel.scheduler.SchedulerException;
import com.liferay.portal.kernel.scheduler.TimeUnit;
import com.liferay.portal.kernel.scheduler.Trigger;
import com.liferay.portal.kernel.scheduler.TriggerFactory;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.osgi.service.component.annotations.Activate;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Deactivate;
import org.osgi.service.component.annotations.Modified;
import org.osgi.service.component.annotations.Reference;

/**
 * immediate = true activates the component on deployment, so the schedule is registered even
 * though nothing consumes this service.
 */
@Component(
  immediate = true,
  service = PublishFileEntriesMessageListener.class
)
public class PublishFileEntriesMessageListener extends BaseMessageListener {

  @Override
  protected void doReceive(Message message) throws Exception {
    _log.info("PublishFileEntriesMessageListener doReceive...");

    // Scheduled file versions whose publish date has already passed
    DynamicQuery dynamicQuery = _dlFileVersionLocalService.dynamicQuery();
    // Only scheduled versions are picked up. The loop sets them to approved, so they leave this
    // filter and each is published once.
    dynamicQuery.add(RestrictionsFactoryUtil.eq("status", WorkflowConstants.STATUS_SCHEDULED));
    // Versions with no lastPublishDate are left out, so a scheduled version only becomes eligible
    // once it has a date.
    dynamicQuery.add(RestrictionsFactoryUtil.isNotNull("lastPublishDate"));
    // le compares against the moment of the run, so a date equal to now counts. For example, a
    // date of 10:05 is missed by a 10:00 run and picked up at 10:15, up to one interval late.
    dynamicQuery.add(
      RestrictionsFactoryUtil.le("lastPublishDate", new Date())
    );

    List<DLFileVersion> results = _dlFileVersionLocalService.dynamicQuery(
      dynamicQuery
    );

    _log.debug(
      "PublishFileEntriesMessageListener results: " + results.size()
    );

    for (DLFileVersion dlFileVersion : results) {
      _log.debug(
        "File a publicar: " +
        dlFileVersion.getFileName() +
        " lastPublishDate:" +
        dlFileVersion.getLastPublishDate()
      );

      dlFileVersion.setStatus(WorkflowConstants.STATUS_APPROVED);
      dlFileVersion.setStatusDate(new Date());
      dlFileVersion.setStatusByUserId(0);
      // Status and the cleared date are set on the object first and persisted together by the
      // single update below.
      dlFileVersion.setLastPublishDate(null);

      // An exception here ends this run. Versions not yet reached stay scheduled and are tried
      // again on the next trigger.
      _dlFileVersionLocalService.updateDLFileVersion(dlFileVersion);
    }
  }

  @Activate
  @Modified
  protected void activate(Map<String, Object> properties)
    throws SchedulerException {
    _log.info("PublishFileEntriesMessageListener activate...");
    // The class name serves as job name, group name and scheduler entry name. A @Modified
    // re-activation therefore registers under the same identity.
    String className = getClass().getName();
    // The two nulls leave the start and end dates open, and 15 with TimeUnit.MINUTE sets the
    // repeat interval.
    Trigger trigger = _triggerFactory.createTrigger(
      className,
      className,
      null,
      null,
      15,
      TimeUnit.MINUTE
    );
    SchedulerEntry schedulerEntry = new SchedulerEntryImpl(
      className,
      trigger
    );
    _schedulerEngineHelper.register(
      this,
      schedulerEntry,
      DestinationNames.SCHEDULER_DISPATCH
    );
  }

  @Deactivate
  protected void deactivate() {
    // Removes the entry registered in activate, so no triggers reach this listener after the
    // component goes away.
    _schedulerEngineHelper.unregister(this);
  }

  /**
   * Binding the PORTAL_INITIALIZED lifecycle delays activation, and with it scheduler
   * registration, until the portal is up. The body is empty because only the dependency matters.
   */
  @Reference(
    target = ModuleServiceLifecycle.PORTAL_INITIALIZED,
    unbind = "-"
  )
  protected void setModuleServiceLifecycle(
    ModuleServiceLifecycle moduleServiceLifecycle
  ) {}

  /**
   * Stores the helper that both activate and deactivate use; it is set before activate runs.
   */
  @Reference(unbind = "-")
  protected void setSchedulerEngineHelper(
    SchedulerEngineHelper schedulerEngineHelper
  ) {
    _schedulerEngineHelper = schedulerEngineHelper;
  }

  @Reference
  private TriggerFactory _triggerFactory;

  @Reference
  private DLFileVersionLocalService _dlFileVersionLocalService;

  private SchedulerEngineHelper _schedulerEngineHelper;

  private static final Log _log = LogFactoryUtil.getLog(PublishFileEntriesMessageListener.class);
}
