def test_TestShape():
	shape = TestShape()
	###begin:docIgnore
	assert shape
	###end:docIgnore
	print(shape)

def test_TestShape_area():
	# @skip
	print(TestShape().area())
