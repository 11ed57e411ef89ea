/*
 * Checks how methods of Spring Data repository interfaces are inherited. inheritableMethodsOf
 * walks a type's supertypes through a node lookup and yields the signatures the type may inherit.
 * HierarchyIterator gives the visiting order, and addInterfaceMethods copies methods from already
 * built parent records into a child record. BaseRepo carries NoRepositoryBean and, like a plain
 * class, is expected to inherit nothing.
 */
package com.zalviren.analysis.interfaces;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.advice.ClassAnalyzer;
import com.zalviren.advice.ClassHeaderNode;
import com.zalviren.advice.ClassInfo2;
import com.zalviren.advice.HierarchyIterator;
import com.zalviren.advice.MockAnnotationReader;
import com.zalviren.cover.commons.adt.Pair;
import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.reflect.MethodSignature;
import com.zalviren.engine.SupertypeWalker;
import com.zalviren.testability.TestabilityReason;
import com.zalviren.testing.Classes;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.NoRepositoryBean;
import org.springframework.data.repository.Repository;

class InterfaceMethodFinderTest {
  static class Person { }

  interface PersonRepo extends CrudRepository<Person, Long> {
    List<Person> findByName(String n);
  }

  @NoRepositoryBean
  interface BaseRepo extends CrudRepository<Person, Long> {
    List<Person> findByName(String n);
  }

  /**
   * Descriptors are erased: findById and save take and return Object because CrudRepository's type
   * parameters erase to Object.
   */
  private static final MethodSignature FIND_BY_NAME = MethodSignature.of("findByName", "(Ljava/lang/String;)Ljava/util/List;");
  private static final MethodSignature FIND_BY_ID = MethodSignature.of("findById", "(Ljava/lang/Object;)Ljava/util/Optional;");
  private static final MethodSignature SAVE = MethodSignature.of("save", "(Ljava/lang/Object;)Ljava/lang/Object;");

  private static Set<MethodSignature> inherited(final Class<?> type) {
    return InterfaceMethodFinder.inheritableMethodsOf(type.getName(), Classes.SOURCE::findClassNode)
        .collect(Collectors.toSet());
  }

  @Test
  void repositoryInheritsItsInterfacesMethods() {
    // containsAll rather than equality, because CrudRepository declares more methods than these
    // three.
    assertTrue(inherited(PersonRepo.class).containsAll(List.of(FIND_BY_NAME, FIND_BY_ID, SAVE)));
    // The marker annotation empties BaseRepo's set, and an ordinary class inherits nothing.
    assertEquals(Set.of(), inherited(BaseRepo.class));
    assertEquals(Set.of(), inherited(Person.class));
    // The walk starts with the type itself and then Object, because an interface's class file
    // names Object as its superclass, followed by the superinterfaces in order.
    assertEquals(List.of(PersonRepo.class.getName(), "java.lang.Object", CrudRepository.class.getName(), Repository.class.getName()),
        HierarchyIterator.stream(PersonRepo.class.getName(), Classes.SOURCE::findClassNode).map(Pair::getFirst).collect(Collectors.toList()));
  }

  /** The class record as the class information cache builds it. */
  private static ClassInfo2 record(final Class<?> type) {
    ClassHeaderNode node = Classes.node(type);
    ClassAnalyzer analyzer = new ClassAnalyzer(node.name, node, true, m -> Tristate.YES, Classes.SOURCE,
        new MockAnnotationReader(Classes.SOURCE));
    // The record keeps access flags, parents, whether the NoRepositoryBean marker is present, and
    // the analysed methods.
    return new ClassInfo2.ClassInfoBuilder().setAccess(node.access).setParents(analyzer.getParents())
        .setAnnotatedNoRepositoryBean(InterfaceMethodFinder.hasMarkerAnnotation(node))
        .setMethods(analyzer.methodInfos()).build();
  }

  @Test
  void addInterfaceMethodsCopiesInheritedMethodsAsShouldBeTested() {
    // Only the parent interfaces are built; lookups for any other type find nothing, because
    // Map.get returns null for missing keys.
    Map<String, ClassInfo2> records = new LinkedHashMap<>();
    for (Class<?> type : List.of(CrudRepository.class, Repository.class)) {
      records.put(type.getName(), record(type));
    }
    InterfaceMethodFinder finder = new InterfaceMethodFinder(new SupertypeWalker(records::get));
    ClassInfo2 repo = record(PersonRepo.class);
    // Changes repo in place: findById comes from CrudRepository and is expected to be marked
    // ShouldBeTested.
    finder.addInterfaceMethods(PersonRepo.class.getName(), repo);
    assertEquals(TestabilityReason.ShouldBeTested, repo.methods.get(FIND_BY_ID).testability);

    ClassInfo2 base = record(BaseRepo.class);
    finder.addInterfaceMethods(BaseRepo.class.getName(), base);
    // With the marker present, nothing is copied, so findById stays absent.
    assertEquals(null, base.methods.get(FIND_BY_ID));
  }
}
