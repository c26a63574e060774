<#assign types = columns?map(c -> c.attrType!"")>
<#if types?seq_contains("BigDecimal")>
import java.math.BigDecimal;
</#if>
<#if types?seq_contains("Date")>
import java.util.Date;
</#if>

import lombok.Data;

/**
 * ${tableComment!}
 *
 * @author ${author!}
 */
@Data
public class ${modelNameUpperCamel} {
<#list columns as column>

    /**
     * ${column.columnComment!}<#if column.columnName == primaryKey.columnName>（主键）</#if>
     */
    private ${column.attrType!"Object"} ${column.attrname};
</#list>
}
