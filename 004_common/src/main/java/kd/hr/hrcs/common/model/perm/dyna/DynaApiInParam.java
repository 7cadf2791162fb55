/*
 * Describes one input parameter for an API call as a plain holder: a sequence number, an entry id,
 * a source field key, a type, a default value and an input field key, all starting null.
 */
package kd.hr.hrcs.common.model.perm.dyna;

public class DynaApiInParam {
	//序号
	private Integer seq;
	//入参条目id
	private Long inParamEntryId;
	//来源字段
	private String srcFieldKey;
	//入参类型
	private String inParamType;
	//入参默认值
	private String inParamDefault;
	//输入参数字段
	private String inputFieldKey;

	/**
	 * seq is an Integer and may be null, so unboxing a null seq to int throws
	 * NullPointerException.
	 */
	public Integer getSeq() {
		return seq;
	}

	public void setSeq(Integer seq) {
		this.seq = seq;
	}

	public Long getInParamEntryId() {
		return inParamEntryId;
	}

	public void setInParamEntryId(Long inParamEntryId) {
		this.inParamEntryId = inParamEntryId;
	}

	public String getSrcFieldKey() {
		return srcFieldKey;
	}

	public void setSrcFieldKey(String srcFieldKey) {
		this.srcFieldKey = srcFieldKey;
	}

	public String getInParamType() {
		return inParamType;
	}

	public void setInParamType(String inParamType) {
		this.inParamType = inParamType;
	}

	public String getInParamDefault() {
		return inParamDefault;
	}

	public void setInParamDefault(String inParamDefault) {
		this.inParamDefault = inParamDefault;
	}

	public String getInputFieldKey() {
		return inputFieldKey;
	}

	public void setInputFieldKey(String inputFieldKey) {
		this.inputFieldKey = inputFieldKey;
	}

	@Override
	public String toString() {
		// String fields are quoted in the output, so a null one prints as 'null' between quotes.
		return "DynaApiInParam{" +
				"seq=" + seq +
				", inParamEntryId=" + inParamEntryId +
				", srcFieldKey='" + srcFieldKey + '\'' +
				", inParamType='" + inParamType + '\'' +
				", inParamDefault='" + inParamDefault + '\'' +
				", inputFieldKey='" + inputFieldKey + '\'' +
				'}';
	}
}
