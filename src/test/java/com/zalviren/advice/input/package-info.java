/** Test inputs; the package advice is overridden by the class advice of {@link Person}. */
@InTestsMock(value = {List.class, Map.class}, decision = MockDecision.FORBIDDEN)
package com.zalviren.advice.input;

import com.zalviren.cover.annotations.InTestsMock;
import com.zalviren.cover.annotations.MockDecision;

import java.util.List;
import java.util.Map;
