/*
 * Declares a sample infrastructure configuration item with three optional properties: a string, an
 * integer and a two-value enum. Each is stored in a public field and has a plain setter.
 */
package com.torrotro.xlplatform.xlrepository.tck.cis;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

@Metadata(root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE)
public class SampleCi extends BaseConfigurationItem {
    public enum SampleEnum {
        ONE, TWO
    }

    @Property(required = false)
    public String stringProperty;

    /**
     * Boxed Integer rather than int, so the field stays null when no value is set.
     */
    @Property(required = false)
    public Integer intProperty;

    @Property(required = false)
    public SampleEnum enumProperty;

    public void setStringProperty(String stringProperty) {
        this.stringProperty = stringProperty;
    }

    public void setIntProperty(Integer intProperty) {
        this.intProperty = intProperty;
    }



    public void setEnumProperty(SampleEnum enumProperty) {
        this.enumProperty = enumProperty;
    }
}
