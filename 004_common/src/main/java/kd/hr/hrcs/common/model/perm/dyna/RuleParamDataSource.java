/*
 * Describes where a rule parameter's value is queried from, as a mutable bean. It holds a query
 * type, the publisher and dyna formula ids, the data source type and source id, the source field
 * key and name, and a map from Long ids to strings. It has no no-arg constructor, so each instance
 * is built either with the query type alone or with every field at once.
 */
package kd.hr.hrcs.common.model.perm.dyna;

import java.util.Map;

public class RuleParamDataSource {
	private Long publisherId;
	private String queryType;

	private Long dynaFormulaId;

	private String dataSourceType;
	private Long querySource;
	private String sourceFieldKey;
	private String sourceFieldName;
	private Map<Long, String> entityDsInfos;

	/**
	 * Every field except queryType stays null, including entityDsInfos, until a setter fills it.
	 */
	public RuleParamDataSource(String queryType) {
		this.queryType = queryType;
	}

	/**
	 * Arguments are stored as given, with no null checks; the map is kept by reference, not
	 * copied.
	 */
	public RuleParamDataSource(Long publisherId, String queryType, Long dynaFormulaId, String dataSourceType,
							   Long querySource, String sourceFieldKey, String sourceFieldName,
							   Map<Long, String> entityDsInfos) {
		this.publisherId = publisherId;
		this.queryType = queryType;
		this.dynaFormulaId = dynaFormulaId;
		this.dataSourceType = dataSourceType;
		this.querySource = querySource;
		this.sourceFieldKey = sourceFieldKey;
		this.sourceFieldName = sourceFieldName;
		this.entityDsInfos = entityDsInfos;
	}

	public Long getPublisherId() {
		return publisherId;
	}

	public void setPublisherId(Long publisherId) {
		this.publisherId = publisherId;
	}

	public String getQueryType() {
		return queryType;
	}

	public void setQueryType(String queryType) {
		this.queryType = queryType;
	}

	public Long getDynaFormulaId() {
		return dynaFormulaId;
	}

	public void setDynaFormulaId(Long dynaFormulaId) {
		this.dynaFormulaId = dynaFormulaId;
	}

	public String getDataSourceType() {
		return dataSourceType;
	}

	public void setDataSourceType(String dataSourceType) {
		this.dataSourceType = dataSourceType;
	}

	public Long getQuerySource() {
		return querySource;
	}

	public void setQuerySource(Long querySource) {
		this.querySource = querySource;
	}

	public String getSourceFieldKey() {
		return sourceFieldKey;
	}

	public void setSourceFieldKey(String sourceFieldKey) {
		this.sourceFieldKey = sourceFieldKey;
	}

	public String getSourceFieldName() {
		return sourceFieldName;
	}

	public void setSourceFieldName(String sourceFieldName) {
		this.sourceFieldName = sourceFieldName;
	}

	public Map<Long, String> getEntityDsInfos() {
		return entityDsInfos;
	}

	public void setEntityDsInfos(Map<Long, String> entityDsInfos) {
		this.entityDsInfos = entityDsInfos;
	}
}
