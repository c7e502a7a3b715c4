/*
 * Runs repository.list and listEntities queries over one fixed tree of CIs created once for the
 * class under Infrastructure/search. The time is recorded before the creates, so date filters have
 * a known bound on either side. names strips the DIR prefix so results compare as short relative
 * names. Every expected list is in ascending order of those names, including paging.
 */
package com.torrotro.deployit.repository;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.cis.TestCis.Host;
import com.torrotro.deployit.repository.cis.TestCis.WebHost;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.xlplatform.xlrepository.tck.cis.SampleCi;

import java.util.Calendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.BeforeClass;
import org.junit.Test;

import static com.torrotro.deployit.repository.cis.TestCis.ci;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class RepositorySearchTest extends JcrRepositoryTestBase {

    private static final String DIR = "Infrastructure/search";
    private static Calendar beforeCreation;

    /**
     * Eight CIs: the search and search/sub Directories, four SampleCis, a Host and a WebHost.
     * alpha and deep share stringProperty "red", beta holds "Blue", and only alpha sets
     * intProperty.
     */
    @BeforeClass
    public static void createCis() {
        // Taken before the create, so every CI below was made after this time.
        beforeCreation = Calendar.getInstance();
        SampleCi alpha = ci(new SampleCi(), DIR + "/s-alpha");
        alpha.stringProperty = "red";
        alpha.intProperty = 1;
        SampleCi beta = ci(new SampleCi(), DIR + "/s-beta");
        beta.stringProperty = "Blue";
        SampleCi deep = ci(new SampleCi(), DIR + "/sub/s-deep");
        deep.stringProperty = "red";
        repository.create(ci(new Directory(), DIR), alpha, beta, ci(new SampleCi(), DIR + "/50%off"), ci(new Host(), DIR + "/host"),
                ci(new WebHost(), DIR + "/web"), ci(new Directory(), DIR + "/sub"), deep);
    }

    private static List<String> names(SearchParameters parameters) {
        // Cuts DIR and its slash, so "Infrastructure/search/s-alpha" becomes "s-alpha".
        return repository.list(parameters).stream().map(ci -> ci.getId().substring(DIR.length() + 1)).collect(Collectors.toList());
    }

    /**
     * An ancestor search reaches every depth below DIR but does not return DIR itself.
     */
    private static SearchParameters under() {
        return new SearchParameters().setAncestor(DIR);
    }

    @Test
    public void listsByTypeWithSubtypesParentAndAncestor() {
        // A Host type search also returns the WebHost subtype.
        assertEquals(List.of("host", "web"), names(under().setType(Type.valueOf(Host.class))));
        assertEquals(List.of("50%off", "s-alpha", "s-beta", "sub/s-deep"), names(under().setType(Type.valueOf(SampleCi.class))));
        // A parent search returns only direct children, so sub/s-deep is absent. The next line
        // shows the parent may also be given with a leading slash.
        assertEquals(List.of("50%off", "host", "s-alpha", "s-beta", "sub", "web"), names(new SearchParameters().setParent(DIR)));
        assertEquals(List.of("sub/s-deep"), names(new SearchParameters().setParent("/" + DIR + "/sub")));
    }

    @Test
    public void listsByExactWildcardAndEscapedNames() {
        assertEquals(List.of("s-alpha"), names(under().setName("s-alpha")));
        // Names match without regard to case, and % is a wildcard, so "S-%" finds all three s-
        // names, including the one under sub.
        assertEquals(List.of("s-alpha", "s-beta", "sub/s-deep"), names(under().setName("S-%")));
        // A backslash makes % literal. With exact search on, % is literal as well, so "50%" finds
        // nothing; without it, "50%" matches as a prefix.
        assertEquals(List.of("50%off"), names(under().setName("50\\%off")));
        assertEquals(List.of("50%off"), names(under().setName("50%off").setExactNameSearch(true)));
        assertEquals(List.of(), names(under().setName("50%").setExactNameSearch(true)));
        assertEquals(List.of("50%off"), names(under().setName("50%")));
    }

    @Test
    public void listsByDatesPropertiesAndPages() {
        // Seven, meaning everything under DIR except DIR itself.
        assertEquals(7, names(under().setAfter(beforeCreation)).size());
        assertEquals(List.of(), names(under().setBefore(beforeCreation)));
        assertEquals(List.of("s-alpha", "sub/s-deep"), names(under().addProperty("stringProperty", "red")));
        // Property values match like names: "bl%" and "BL%" both find "Blue". Two property filters
        // must both match, so adding intProperty 1 leaves only alpha.
        assertEquals(List.of("s-beta"), names(under().addProperty("stringProperty", "bl%")));
        assertEquals(List.of("s-beta"), names(under().addProperty("stringProperty", "BL%")));
        assertEquals(List.of("s-alpha"), names(under().addProperty("stringProperty", "red").addProperty("intProperty", "1")));
        // The four SampleCis in pages of two. Page 1 is the second page, s-beta and sub/s-deep, so
        // pages count from 0.
        assertEquals(List.of("s-beta", "sub/s-deep"), names(under().setType(Type.valueOf(SampleCi.class)).setResultsPerPage(2).setPage(1)));

        // listEntities returns loaded CIs, so property values can be read directly.
        List<SampleCi> entities = repository.listEntities(new SearchParameters().setParent(DIR).setName("s-alpha"));
        assertEquals("red", entities.get(0).stringProperty);
        assertEquals(Integer.valueOf(1), entities.get(0).intProperty);
        // At depth 0 the entity comes back without its property values.
        assertNull(repository.<SampleCi>listEntities(new SearchParameters().setParent(DIR).setName("s-alpha"), 0, true).get(0).stringProperty);
    }
}
