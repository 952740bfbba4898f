/*
 * Loads Ecore metamodels and XMI models into one shared ResourceSet, and keeps two lookup maps for
 * every known package: nsPrefix to nsURI, and package name to nsPrefix. The constructor sets up
 * the resource factories and seeds the package registry and both maps from the global EPackage
 * registry. loadMetamodel registers each top-level package so that loadModel can later parse
 * conforming models, and both resolve paths through getUriFromPath.
 */
package emf

import org.eclipse.emf.common.util.URI
import org.eclipse.emf.ecore.EObject
import org.eclipse.emf.ecore.EPackage
import org.eclipse.emf.ecore.EcorePackage
import org.eclipse.emf.ecore.resource.Resource
import org.eclipse.emf.ecore.resource.ResourceSet
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl
import org.eclipse.emf.ecore.xmi.impl.EcoreResourceFactoryImpl
import org.eclipse.emf.ecore.xmi.impl.XMIResourceFactoryImpl

/**
 * Utility class for loading metamodels and models in modeling activities.
 */
class EmfLoader {

    /**
     * Every load shares this set, so packages registered by loadMetamodel stay visible when later
     * models are parsed.
     */
    public ResourceSet resourceSet

    protected Map<String,String> prefixToUriRegistry_      // maps prefix of registered and loaded EPackage to its corresponding nsURI
    protected Map<String,String> nameToNsPrefixRegistry_   // maps name of registered and loaded EPackage to its corresponding nsPrefix

    /**
     Constructor.
     Registers the Ecore resource factory for the "ecore" extension and the XMI resource factory for all other extensions,
     and copies the EPackages of the global registry into the package registry of the resourceSet.
     */
    EmfLoader() {
        resourceSet = new ResourceSetImpl()
        prefixToUriRegistry_       = new HashMap()
        nameToNsPrefixRegistry_    = new HashMap()
           
        // Register the appropriate resource factory to handle all Ecore model elements
        resourceSet.getResourceFactoryRegistry()
                   .getExtensionToFactoryMap()
                   .put("ecore", new EcoreResourceFactoryImpl())
        // Force the package to be initialized
        EcorePackage.eINSTANCE.eClass()
        // Register the XMI factory for the default extension
        resourceSet.getResourceFactoryRegistry()
                   .getExtensionToFactoryMap()
                   .put(Resource.Factory.Registry.DEFAULT_EXTENSION,
                        new XMIResourceFactoryImpl())

        // Register existing EPackages from the current EMF environment
        ArrayList<String> nsUriList = new ArrayList<String>()
        // The keys are copied into a list first so that getEPackage, which may resolve lazily
        // registered descriptors and register further packages, cannot change the key set while it
        // is being iterated.
        for (String nsUri : EPackage.Registry.INSTANCE.keySet())
            nsUriList.add(nsUri)
        for (String nsUri : nsUriList)
            try {
                EPackage pk = EPackage.Registry.INSTANCE.getEPackage(nsUri)
                if (pk != null) {
                    prefixToUriRegistry_.put(pk.getNsPrefix(), nsUri)
                    nameToNsPrefixRegistry_.put(pk.getName(), pk.getNsPrefix())
                    resourceSet.getPackageRegistry().put(pk.getNsURI(), pk)
                }
            }
            catch (Exception e) {
                // A package that fails to resolve is reported and skipped, and the loop continues
                // with the remaining URIs.
                e.printStackTrace()
            }
    }

    /**
     * Loads a metamodel in ecore (xmi) format given the path (absolute or relative) to the file.
     * The top-level packages of the metamodel are registered in resourceSet.PackageRegistry,
     * and also in EPackage.Registry.INSTANCE when standalone is set.
     */
    Resource loadMetamodel(String filePath, boolean standalone=false) throws IOException {
        URI uri = getUriFromPath(filePath)
        Resource rMM = resourceSet.getResource(uri, true)
        for (EObject obj : rMM.getContents()) {
            // Groovy casts each root to EPackage here, so a metamodel file whose roots are not all
            // packages fails at this line.
            EPackage pk = obj
            String pkName     = pk.getName(),
                pkNsUri     = pk.getNsURI(),
                pkNsPrefix  = pk.getNsPrefix()

            // The constructor already copied a package that is in the global registry into
            // resourceSet, so only the maps are refreshed. A package that is only in the local
            // registry falls through both branches and stays unchanged.
            if (EPackage.Registry.INSTANCE.containsKey(pkNsUri)) {  // Metamodel already loaded
                prefixToUriRegistry_.put(pkNsPrefix,pkNsUri)
                nameToNsPrefixRegistry_.put(pkName, pkNsPrefix)
            } else

            if (!resourceSet.getPackageRegistry().containsKey(pkNsUri)) {
                // With standalone set, the package also becomes visible to other resource sets
                // through the global registry.
                if (standalone)
                    EPackage.Registry.INSTANCE.put(pkNsUri, pk)
                resourceSet.getPackageRegistry().put(pkNsUri, pk)
                prefixToUriRegistry_.put(pkNsPrefix, pkNsUri)
                nameToNsPrefixRegistry_.put(pkName, pkNsPrefix)
            }
        }
        return rMM
    }

    /**
     * Loads a model in XMI format given the path (absolute or relative) to the file.
     * Unless persistent is set, the resource is removed from the resourceSet after loading.
     */
    Resource loadModel(String filePath, Boolean persistent) throws IOException {
        URI uri = getUriFromPath(filePath)
        Resource r = null
        try {
            r = resourceSet.getResource(uri, true)
        } catch (Exception e) {
            // The failed resource stays cached as loaded; it is dropped so that the retry reads the
            // file again and a file that still fails throws to the caller.
            resourceSet.getResources().remove(resourceSet.getResource(uri, false))
            r = resourceSet.getResource(uri, true)
        }
        // Removing the resource keeps a later load of the same path from returning this cached
        // copy, while the returned Resource keeps its parsed contents.
        if (! persistent)
            resourceSet.getResources().remove(r)
        r
    }

    /**
     * Obtain an URI to the file; a file that does not exist is resolved against the absolute path of its parent directory.
     */
    URI getUriFromPath(String filePath) throws IOException {
        File file = new File(filePath)
        URI uri = null
        // An existing regular file becomes a canonical file URI. An existing directory path is
        // read as a platform URI: it is passed through unchanged when it already starts with
        // platform:/, and otherwise treated as a workspace resource path.
        if (file.exists()) {
            if (file.isFile())
                uri = URI.createFileURI(file.getCanonicalPath())
            else if (filePath.startsWith("platform:/"))
                uri = URI.createURI(filePath)
            else
                uri = URI.createPlatformResourceURI(filePath, false)
        } else {
            // For a missing file such as "out/m.xmi", the parent "out" is made absolute and the
            // name is appended before canonicalizing, so the URI is absolute even though the file
            // does not exist yet.
            def parentComponents = file.getAbsoluteFile().getParent()
            uri = URI.createFileURI( new File(parentComponents + "/" + file.getName()).getCanonicalPath())
        }
        uri
    }
}
