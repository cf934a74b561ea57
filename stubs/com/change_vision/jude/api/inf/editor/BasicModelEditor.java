// Stand-in for the host UML tool's API (DalvavoAPI): a plain in-memory model, not the host itself.
package com.change_vision.jude.api.inf.editor;

import com.change_vision.jude.api.inf.exception.InvalidEditingException;
import com.change_vision.jude.api.inf.model.IAssociation;
import com.change_vision.jude.api.inf.model.IAttribute;
import com.change_vision.jude.api.inf.model.IClass;
import com.change_vision.jude.api.inf.model.IClassifierTemplateParameter;
import com.change_vision.jude.api.inf.model.IElement;
import com.change_vision.jude.api.inf.model.IEnumeration;
import com.change_vision.jude.api.inf.model.IEnumerationLiteral;
import com.change_vision.jude.api.inf.model.IGeneralization;
import com.change_vision.jude.api.inf.model.INamedElement;
import com.change_vision.jude.api.inf.model.IOperation;
import com.change_vision.jude.api.inf.model.IPackage;
import com.change_vision.jude.api.inf.model.IParameter;
import com.change_vision.jude.api.inf.model.IRealization;

/**
 * Each method checks that a transaction is open and then builds or changes objects of this
 * in-memory model. This stub makes no check for duplicate names among siblings, unlike the host
 * tool's editor, which refuses such an edit with InvalidEditingException.
 */
public class BasicModelEditor {

    public IPackage createPackage(IPackage parent, String name) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new IPackage(parent, name);
    }

    /** The owner is a package, or a class for a nested class. */
    public IClass createClass(INamedElement owner, String name) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new IClass(owner, name);
    }

    public IEnumeration createEnumeration(IPackage owner, String name) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new IEnumeration(owner, name);
    }

    public IEnumerationLiteral createEnumerationLiteral(IEnumeration owner, String name) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new IEnumerationLiteral(owner, name);
    }

    public void changeParent(INamedElement parent, INamedElement element) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        element.setOwner(parent);
    }

    /** The tagged value jude.enumeration = true turns a class into an enumeration. */
    public void createTaggedValue(INamedElement element, String key, String value) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        element.putTaggedValue(key, value);
        if ("jude.enumeration".equals(key) && "true".equals(value) && element instanceof IClass cls
                && !(element instanceof IEnumeration)) {
            cls.becomeEnumeration();
        }
    }

    public IClassifierTemplateParameter createTemplateParameter(IClass owner, String name) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new IClassifierTemplateParameter(owner, name);
    }

    public IAttribute createAttribute(IClass owner, String name, String typeExpression) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new IAttribute(owner, name, typeExpression, null);
    }

    public IOperation createOperation(IClass owner, String name, String returnType) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new IOperation(owner, name, returnType);
    }

    public IParameter createParameter(IOperation owner, String name, String typeExpression) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new IParameter(owner, name, typeExpression);
    }

    /**
     * Member end 0 is typed by classA and named nameA, end 1 by classB and named nameB. Each end is
     * an attribute of the class at the other end.
     */
    public IAssociation createAssociation(IClass classA, IClass classB, String name, String nameA, String nameB)
            throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        IAttribute endA = new IAttribute(classB, nameA, classA.getName(), classA);
        IAttribute endB = new IAttribute(classA, nameB, classB.getName(), classB);
        IElement owner = classA.getOwner();
        while (!(owner instanceof IPackage)) {
            owner = owner.getOwner();
        }
        return new IAssociation(owner, name, endA, endB);
    }

    public IAttribute createQualifier(IAttribute associationEnd, String name, IClass type) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new IAttribute(associationEnd, name, type.getName(), type);
    }

    public IGeneralization createGeneralization(IClass subType, IClass superType, String name) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new IGeneralization(subType, superType, name);
    }

    public IRealization createRealization(IClass client, IClass supplier, String name) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        return new IRealization(client, supplier, name);
    }

    public void delete(IElement element) throws InvalidEditingException {
        TransactionManager.checkInTransaction();
        element.remove();
    }
}
