package dalvavo.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import dalvavo.StandIns;

import com.change_vision.jude.api.inf.editor.TransactionManager;
import com.change_vision.jude.api.inf.model.IAssociation;
import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IPackage;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DalvavoApiHelperTest {

    private DalvavoApiHelper helper;

    @BeforeEach
    void begin() throws Exception {
        helper = new DalvavoApiHelper();
        // beginTransaction throws if a transaction is already open, so end() must close it after
        // every test.
        TransactionManager.beginTransaction();
    }

    @AfterEach
    void end() {
        TransactionManager.endTransaction();
    }

    @Test
    void packagesAreSeparatedByColonsAndNestedClassesByDollars() throws Exception {
        IClass inner = helper.findOrCreateClass("app::core::Outer$Inner");

        // "::" separates the packages app and core, and "$" separates the class Outer from its
        // nested Inner. The owners therefore run Inner, Outer, core, app, then the project root.
        IClass outer = (IClass) inner.getOwner();
        IPackage core = (IPackage) outer.getOwner();
        assertEquals(List.of("app", "core", "Outer", "Inner"),
                List.of(core.getOwner() instanceof IPackage app ? app.getName() : "", core.getName(), outer.getName(), inner.getName()));
        assertSame(helper.getProjectModel(), core.getOwner().getOwner());
        // Repeat calls find the same elements rather than making copies, and a null package name
        // means the root.
        assertSame(inner, helper.findOrCreateClass("app::core::Outer$Inner"));
        assertSame(core, helper.findOrCreatePackage("app::core"));
        assertSame(helper.getProjectModel(), helper.findOrCreatePackage(null));
        assertNull(helper.findOrCreateClass(null));
    }

    @Test
    void typesResolveToClassesAndSuperTypesFromTheSubclassOutwards() throws Exception {
        IClass sibling = helper.findOrCreateClass("lib::Base");
        IClass sub = helper.findOrCreateClass("lib::Holder$Sub");

        // Primitive and blank texts give no class, and generic arguments and array brackets are
        // dropped.
        assertNull(helper.resolveType("int"));
        assertNull(helper.resolveType(" "));
        IClass list = helper.resolveType("java::util::List<lib::Base>[]");
        assertEquals("java::util::List", StandIns.fqn(list));
        // Base, looked up from lib::Holder$Sub, is found in lib. The unknown "Other" becomes a
        // class whose qualified name is just "Other".
        assertSame(sibling, helper.resolveSuperType(sub, "Base"));
        assertSame(sibling, helper.resolveSuperType(sub, "lib::Base"));
        assertEquals("Other", StandIns.fqn(helper.resolveSuperType(sub, "Other")));
    }

    @Test
    void twoOneWayAssociationsBetweenTwoClassesBecomeOneNavigableBothWays() throws Exception {
        IClass team = helper.findOrCreateClass("club::Team");
        IClass player = helper.findOrCreateClass("club::Player");
        // End 0 is typed by team, and end 1 is typed by player and named "players". The next call
        // mirrors this and names its team end "team".
        IAssociation players = helper.getBasicModelEditor().createAssociation(team, player, "", "", "players");
        helper.getBasicModelEditor().createAssociation(player, team, "", "", "team");
        helper.setMultiplicity(players.getMemberEnds()[1], "0..*");

        helper.optimizeAssociations();

        List<IAssociation> left = StandIns.project().findElements(IAssociation.class).stream()
                .filter(a -> a.getMemberEnds()[0].getType() == team || a.getMemberEnds()[0].getType() == player).toList();
        // Only the first association remains; it holds both end names and is navigable at its team
        // end.
        assertEquals(List.of(players), left);
        assertEquals(List.of("team", "players"), List.of(players.getMemberEnds()).stream().map(IAttribute::getName).toList());
        assertEquals("Navigable", players.getMemberEnds()[0].getNavigability());
    }
}
