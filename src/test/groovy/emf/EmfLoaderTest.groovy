/*
 * Builds a minimal Ecore metamodel with one class, Animal, and an XMI model whose root is an
 * Animal, both in a temp directory. It then checks that EmfLoader accepts the model once the
 * metamodel has been loaded first. The metamodel's package is expected under its nsURI.
 * getUriFromPath must give file URIs that resolve to the canonical path, even for a file that does
 * not exist.
 */
package emf

import org.junit.Test

import static org.junit.Assert.*

class EmfLoaderTest {

    @Test
    void aLoadedMetamodelLetsItsModelsLoad() {
        def dir = File.createTempDir()
        try {
            def mm = new File(dir, "zoo.ecore")
            mm.text = '''<?xml version="1.0" encoding="UTF-8"?>
<ecore:EPackage xmi:version="2.0" xmlns:xmi="http://www.omg.org/XMI" xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
    xmlns:ecore="http://www.eclipse.org/emf/2002/Ecore" name="zoo" nsURI="http://zoo" nsPrefix="zoo">
  <eClassifiers xsi:type="ecore:EClass" name="Animal"/>
</ecore:EPackage>'''
            def model = new File(dir, "zoo.xmi")
            model.text = '<?xml version="1.0" encoding="UTF-8"?>\n<zoo:Animal xmi:version="2.0" xmlns:xmi="http://www.omg.org/XMI" xmlns:zoo="http://zoo"/>'
            def loader = new EmfLoader()
            loader.loadMetamodel(mm.path)
            assertTrue(loader.resourceSet.packageRegistry.containsKey("http://zoo"))
            assertEquals("Animal", loader.loadModel(model.path, false).contents[0].eClass().name)
            assertEquals(mm.canonicalPath, loader.getUriFromPath(mm.path).toFileString())
            def missing = new File(dir, "out/none.xmi")
            // Neither the file nor its out folder exists, yet the URI must still resolve.
            assertEquals(missing.canonicalPath, loader.getUriFromPath(missing.path).toFileString())
        } finally {
            // Deletes the temp directory even when an assertion fails.
            dir.deleteDir()
        }
    }
}
