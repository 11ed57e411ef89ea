/*
 * Runs two method filters over every method of the nested Account class and compares the names
 * each one accepts. MethodCandidateFilter is expected to keep getter-like observers and to reject
 * names that read like actions. It also applies the method specification through
 * matchesSpecification. ReturningMethodFilter keeps the methods that write no field, either
 * directly or through a method they call.
 */
package com.zalviren.analysis.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalviren.cover.commons.adt.Tristate;
import com.zalviren.cover.commons.reflect.MethodSpecification;
import com.zalviren.shaded.org.objectweb.asm.tree.MethodNode;
import com.zalviren.testing.Classes;

import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class FiltersTest {
    private static final String OWNER = "com/zalviren/analysis/filter/FiltersTest$Account";
    /**
     * Answers UNKNOWN for every method, which matchesSpecification still accepts, while NO is
     * rejected.
     */
    private static final MethodSpecification ALL = m -> Tristate.UNKNOWN;

    static class Account {
        int balance;

        int getBalance() {
            return balance;
        }

        int total() {
            return balance;
        }

        int recount() {
            return balance;
        }

        int withdraw(final int amount) {
            balance -= amount;
            return balance;
        }

        int closeAll() {
            return withdraw(balance);
        }

        Account self() {
            return this;
        }

        int await() throws InterruptedException {
            Thread.sleep(1);
            return balance;
        }
    }

    @Test
    void observersAreGetterLikeAndNotVerbs() {
        final MethodCandidateFilter filter = new MethodCandidateFilter(OWNER, Classes.node(Account.class), ALL, Classes.SOURCE);
        // recount returns the field like total but is rejected, and so are the constructor,
        // withdraw, closeAll, self and await.
        assertEquals(List.of("getBalance", "total"), accepted(filter::isCandidateMethod));
        assertTrue(filter.matchesSpecification(Classes.method(Account.class, "total")));
        assertFalse(new MethodCandidateFilter(OWNER, Classes.node(Account.class), m -> Tristate.NO, Classes.SOURCE)
            .matchesSpecification(Classes.method(Account.class, "total")));
    }

    @Test
    void returningMethodsWriteNoFieldThemselvesOrThroughACallee() {
        final ReturningMethodFilter filter = new ReturningMethodFilter(OWNER, Classes.node(Account.class), ALL, Classes.SOURCE);
        // recount is accepted here. closeAll is rejected because it calls withdraw, which writes
        // balance.
        assertEquals(List.of("getBalance", "total", "recount"), accepted(filter::isCandidate));
    }

    private static List<String> accepted(final Predicate<MethodNode> filter) {
        // Keeps the node's method order and only the names; the constructor is one of the methods
        // tested.
        return Classes.node(Account.class).methods.stream().filter(filter).map(m -> m.name).collect(Collectors.toList());
    }
}
