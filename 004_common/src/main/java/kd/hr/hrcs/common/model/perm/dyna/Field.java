/*
 * Describes the read and write bans on one permission field, identified by fieldProp.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * 功能描述：权限字段
 */
public class Field {
	/**
	 * 字段标识
	 */
	private String fieldProp;

	/**
	 * 是否禁读
	 */
	private boolean isBanRead;

	/**
	 * 是否禁写
	 */
	private boolean isBanWrite;

	/**
	 * Compares fieldProp with equals and both ban flags by value through EqualsBuilder. The
	 * argument must be a non-null Field, or the cast or the field read throws. equals and hashCode
	 * are not overridden, so hash collections still compare instances by identity.
	 */
	public boolean hasEquals(Object object) {
		Field other = (Field) object;
		return new EqualsBuilder().append(this.fieldProp, other.fieldProp)
				.append(this.isBanRead,other.isBanRead)
				.append(this.isBanWrite,other.isBanWrite)
				.isEquals();
	}

	public String getFieldProp() {
		return fieldProp;
	}

	public void setFieldProp(String fieldProp) {
		this.fieldProp = fieldProp;
	}

	public boolean isBanRead() {
		return isBanRead;
	}

	public void setBanRead(boolean banRead) {
		isBanRead = banRead;
	}

	public boolean isBanWrite() {
		return isBanWrite;
	}

	public void setBanWrite(boolean banWrite) {
		isBanWrite = banWrite;
	}

}
