/*
 * Holds one field-mapping row's data-source settings as plain properties. toString renders all
 * five fields, so two rows with equal settings yield equal text and a before/after configuration
 * can be compared as strings.
 */
package kd.macc.cad.common.dto;

/**
 * 归集配置变更日志: 字段映射一行的取数内容, 用于比较变更前后的配置
 */
public class ConfigLogDto {

    /** 取数类型: 0-源单字段, 1-计算公式, 2-固定值 */
    private String selectValue;

    private String sourceFieldName;

    private String sourceField;

    private String formulaDesc;

    /** 固定值(F7)的显示名称 */
    private String sourceData;

    public String getSelectValue() {
        return selectValue;
    }

    public void setSelectValue(String selectValue) {
        this.selectValue = selectValue;
    }

    public String getSourceFieldName() {
        return sourceFieldName;
    }

    public void setSourceFieldName(String sourceFieldName) {
        this.sourceFieldName = sourceFieldName;
    }

    public String getSourceField() {
        return sourceField;
    }

    public void setSourceField(String sourceField) {
        this.sourceField = sourceField;
    }

    public String getFormulaDesc() {
        return formulaDesc;
    }

    public void setFormulaDesc(String formulaDesc) {
        this.formulaDesc = formulaDesc;
    }

    public String getSourceData() {
        return sourceData;
    }

    public void setSourceData(String sourceData) {
        this.sourceData = sourceData;
    }

    /**
     * 按内容输出, 两行取数内容相同时文本相同
     */
    @Override
    public String toString() {
        // Null fields print as "null", so an unset field and a field holding the text "null"
        // render alike.
        return "ConfigLogDto{selectValue=" + selectValue + ", sourceFieldName=" + sourceFieldName
                + ", sourceField=" + sourceField + ", formulaDesc=" + formulaDesc
                + ", sourceData=" + sourceData + "}";
    }
}
