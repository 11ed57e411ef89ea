/*
 * Feeds the class bytes of the nested Bean to FieldWriteVisitor and checks which fields it reports
 * as private fields initialized in afterPropertiesSet.
 */
package com.zalviren.analysis.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.zalviren.shaded.org.objectweb.asm.ClassReader;
import com.zalviren.testing.Classes;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.InitializingBean;

class FieldWriteVisitorTest {
  static class Bean implements InitializingBean {
    private long id;
    private int age;
    private double ratio;
    private String name;
    private static int count;
    int shared;
    private Bean other;

    @Override
    public void afterPropertiesSet() {
      this.id = 5L;
      this.age = 3;
      this.shared = 1;
      count = 2;
      other.ratio = 1.5;
    }

    void init() {
      this.name = "n";
    }
  }

  @Test
  void privateFieldsAssignedInAfterPropertiesSet() {
    FieldWriteVisitor visitor = new FieldWriteVisitor(null);
    Classes.SOURCE.findClassReader(Bean.class.getName()).orElseThrow().accept(visitor, ClassReader.EXPAND_FRAMES);
    // Only id and age qualify: shared is not private, count is static, ratio is written on other,
    // and name is set in init.
    assertEquals(Set.of("id", "age"), visitor.getInitializedPrivateFields());
  }
}
