/*
 * Picks out the query fields that can name reminder recipients. These are ID fields of base data
 * whose entity is one of the four person-related entities. A lazily created singleton holds the
 * set of those entity numbers, and filtering only reads that set.
 */
package kd.hr.hrcs.bussiness.domain.service.earlywarn.receiver;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.HashSet;
import java.util.List;

import kd.hr.hbp.business.util.ExcludeFromJacocoGeneratedReport;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hrcs.common.constants.earlywarn.WarnPersonEntityNumEnum;
import kd.hr.hrcs.common.model.earlywarn.WarnQueryFieldBo;

@ExcludeFromJacocoGeneratedReport
public class WarnCalcReceiverService {

	private WarnCalcReceiverService() {
	}

	private static volatile WarnCalcReceiverService service = null;
	/**
	 * Filled once inside getInstance and only read afterwards. Since the constructor is private,
	 * any instance that exists was obtained after the set was filled.
	 */
	private static HashSet<String> entityNames;

	/**
	 * Double-checked locking on the volatile field means only the first caller builds the set and
	 * the instance. Later callers return without locking.
	 */
	public static WarnCalcReceiverService getInstance() {
		if (service == null) {
			synchronized (WarnCalcReceiverService.class) {
				if (service == null) {
					entityNames = Sets.newHashSetWithExpectedSize(16);
					entityNames.add(WarnPersonEntityNumEnum.USER.getEntityNumber());
					entityNames.add(WarnPersonEntityNumEnum.PERSON.getEntityNumber());
					entityNames.add(WarnPersonEntityNumEnum.EMPLOYEE.getEntityNumber());
					entityNames.add(WarnPersonEntityNumEnum.ORG_PERSON.getEntityNumber());
					// 实体集合填充完毕后再发布实例
					service = new WarnCalcReceiverService();
				}
			}
		}
		return service;
	}

	/**
	 * 筛选可作为提醒人的字段：人员相关基础资料的ID字段
	 */
	public List<WarnQueryFieldBo> filterReceiverFields(List<WarnQueryFieldBo> warnQueryFieldBoList) {
		// Fields without a base-data number are skipped. A field is kept only when it is a
		// base-data ID field and its base-data number is in the person entity set. Input order is
		// preserved, and an empty input gives an empty list.
		List<WarnQueryFieldBo> result = Lists.newArrayListWithExpectedSize(10);
		for (WarnQueryFieldBo warnQueryFieldBo : warnQueryFieldBoList) {
			String baseDataNum = warnQueryFieldBo.getBaseDataNum();
			if (HRStringUtils.isEmpty(baseDataNum)) {
				continue;
			}
			if (warnQueryFieldBo.isBaseDataId() && entityNames.contains(baseDataNum)) {
				result.add(warnQueryFieldBo);
			}
		}

		return result;
	}

}
