/*
 * Carries the result of one change bill as a plain mutable holder: the bill id, number and source,
 * an effective time, and the cmpemp, employee, department employment, person and user ids tied to
 * it. Fields are set and read through accessors in any order. Nothing is derived or checked, and
 * every field starts null.
 */
package kd.hr.hrcs.common.model.perm.dyna;

/**
 * 变更单据返回信息类
 */
public class ChgInfoResult {
	/**
	 * 变更单据id
	 */
	private Long billId;
	/**
	 * 变更单据编号
	 */
	private String billNo;
	/**
	 * 变更类型
	 */
	private String billSource;
	/**
	 * 生效时间
	 */
	private Long effectTime;
	/**
	 * cmpempid
	 */
	private Long cmpempId;
	/**
	 * 任职记录/雇佣id
	 */
	private Long employeeId;
	/**
	 * 部门任职记录id
	 */
	private Long depempId;
	/**
	 * 人员id
	 */
	private Long personId;
	/**
	 * 人员userid
	 */
	private Long userId;

	public Long getBillId() {
		return billId;
	}

	public void setBillId(Long billId) {
		this.billId = billId;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBillSource() {
		return billSource;
	}

	public void setBillSource(String billSource) {
		this.billSource = billSource;
	}

	public Long getEffectTime() {
		return effectTime;
	}

	/**
	 * The effective time is kept as a Long number rather than a Date, and nothing here fixes its
	 * unit.
	 */
	public void setEffectTime(Long effectTime) {
		this.effectTime = effectTime;
	}

	public Long getCmpempId() {
		return cmpempId;
	}

	public void setCmpempId(Long cmpempId) {
		this.cmpempId = cmpempId;
	}

	public Long getEmployeeId() {
		return employeeId;
	}

	public void setEmployeeId(Long employeeId) {
		this.employeeId = employeeId;
	}

	public Long getDepempId() {
		return depempId;
	}

	public void setDepempId(Long depempId) {
		this.depempId = depempId;
	}

	public Long getPersonId() {
		return personId;
	}

	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	public Long getUserId() {
		return userId;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}

	@Override
	public String toString() {
		// Prints all nine fields; string fields are quoted, so a null one appears as 'null' inside
		// quotes.
		return "ChgInfoResult{" +
				"billId=" + billId +
				", billNo='" + billNo + '\'' +
				", billSource='" + billSource + '\'' +
				", effectTime=" + effectTime +
				", cmpempId=" + cmpempId +
				", employeeId=" + employeeId +
				", depempId=" + depempId +
				", personId=" + personId +
				", userId=" + userId +
				'}';
	}
}
